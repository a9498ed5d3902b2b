package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import org.json.JSONObject;

/**
 * Tells the ad services which providers the player's consent leaves out. This source carries no
 * consent rules, so no provider is blocked.
 */
public class ConsentInstructor implements InternalService {

    public ConsentInstructor(JSONObject globalJson, PublishingSDKAppInfo appInfo) {
    }

    /**
     * Always false here, so no provider name, null included, is ever blocked.
     */
    public boolean shouldBlock(String providerName) {
        return false;
    }
}
