package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * Keeps the parameters of the purchase a promotion page is about to start.
 */
public class InAppPurchaseInternal implements InAppPurchase {
    private JSONObject mPurchaseParams;

    public void preLoadPurchaseParams(JSONObject params) {
        // Kept as given: a later call replaces it, and null clears it.
        mPurchaseParams = params;
    }
}
