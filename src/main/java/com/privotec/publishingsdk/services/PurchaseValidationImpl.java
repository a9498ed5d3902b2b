/*
 * Holds the app info, the store name and the configuration map it is built with, in final fields
 * that are set once in the constructor.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Map;

public class PurchaseValidationImpl implements PurchaseValidation {
    private final PublishingSDKAppInfo mAppInfo;
    private final String mStore;
    private final Map<String, Object> mConfig;

    public PurchaseValidationImpl(PublishingSDKAppInfo appInfo, String store, Map<String, Object> config) {
        mAppInfo = appInfo;
        mStore = store;
        mConfig = config;
    }
}
