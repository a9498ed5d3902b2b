package com.privotec.publishingsdk.banners;

/**
 * How an ads service reports the outcome of a load back to the banners service.
 */
public interface BannersInternalDelegate {
    void onBannerReady(AdsService adsService);
    /**
     * May be called synchronously, from inside AdsService.requestNewAd.
     */
    void onBannerFailed(AdsService adsService);
}
