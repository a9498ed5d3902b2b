/*
 * Error kinds with fixed numeric codes, grouped by hundreds: 100 for the location service, 200s
 * for the promotion page, 300 for an ad service. getCode returns this number, which does not
 * depend on declaration order.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR(100),
    PSDK_PROMOTION_PAGE_BASE_ERROR(200),
    PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR(201),
    PSDK_PROMOTION_PAGE_USED_ERROR(202),
    PSDK_PROMOTION_PAGE_OBSOLETE_ERROR(203),
    PSDK_PROMOTION_PAGE_NO_INTERNET_CONNECTION_ERROR(204),
    PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION(205),
    PSDK_CHARTBOOST_SERVICE_USED_ERROR(300);

    private final int mCode;

    PublishingSDKErrors(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
