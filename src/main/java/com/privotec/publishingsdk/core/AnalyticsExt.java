/*
 * Extra analytics queries and purchase reports; AnalyticsAgent gives getCustomerUserId,
 * getFlurryAPIKey and reportAttributionEvent empty defaults.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

public interface AnalyticsExt {
    String getCustomerUserId();
    String getFlurryAPIKey();
    void reportPurchaseStatus(String price, String currency, String productId, String status);
    void reportValidPurchase(String price, String currency, String productId);
    void reportAttributionEvent(Map<String, String> params);
}
