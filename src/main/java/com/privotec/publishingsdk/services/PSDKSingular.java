/*
 * Logs events with JSON params and reports purchases by price and currency strings.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface PSDKSingular {
    void logEvent(String event, JSONObject params);
    void reportPurchase(String price, String currency);
}
