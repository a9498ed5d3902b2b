/*
 * Rewarded-ad callbacks: changes in readiness, show and close, and whether to grant the reward.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsDelegate {
    void adIsReady();
    void adIsNotReady();
    void adWillShow();
    void adDidClose();
    void adShouldReward();
    void adShouldNotReward();
}
