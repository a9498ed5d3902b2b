/*
 * Callbacks a banner service makes when its configuration, visibility or loading changes.
 */
package com.privotec.publishingsdk.services;

public interface BannersDelegate {
    void onBannerConfigurationUpdate();
    void onBannerHidden();
    void onBannerShown();
    void onBannerFailed();
}
