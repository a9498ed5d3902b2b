/*
 * The game-facing analytics calls. The five-argument logEvent adds an internal flag;
 * AdsService.logAnalytics uses it with mask 3 and internal true for banner events.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long mask, String event, JSONObject params, boolean timed);
    void logEvent(long mask, String event, JSONObject params, boolean timed, boolean internal);
    void endLogEvent(String event, Object params);
    void logComplexEvent(String event, JSONObject params);
    boolean requestEngagement(String event, JSONObject params);
    void logEvent(String event, Map<String, String> params, boolean timed);
    void reportPurchase(String price, String currency, String productId);
    void addExtras(JSONObject extras);
}
