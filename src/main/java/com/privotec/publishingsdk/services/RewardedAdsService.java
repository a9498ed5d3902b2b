/*
 * Asks whether an ad is ready or playing, and starts one through showAd.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsService {
    boolean isAdReady();
    boolean showAd();
    boolean isAdPlaying();
}
