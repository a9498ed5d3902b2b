package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by all providers: keeps each provider's ready and enabled state, the playing state,
 * connectivity and whether a banner was shown, and tells the game. The game hears adIsReady /
 * adIsNotReady only when "any enabled provider is ready, with connectivity" changes.
 */
public class AdsProviderDelegate {
	private static final String TAG = AdsProviderDelegate.class.getSimpleName();

	private RewardedAdsServiceImpl mService;
	private RewardedAdsDelegate mRewardedAdsDelegate;
	private boolean mConnectivity;
	private Map<String, Boolean> mProvidersReady = new HashMap<String, Boolean>();		/**	Keyed by the name the provider reports, in lower case */
	private Map<String, Boolean> mProvidersEnabled = new HashMap<String, Boolean>();
	private boolean mAdReady = false;			/**	The readiness the game heard last */
	private boolean mAdPlaying = false;
	private boolean mBannersWasShown = false;

	public AdsProviderDelegate(RewardedAdsServiceImpl service, RewardedAdsDelegate rewardedAdsDelegate, boolean connectivity) {
		mService = service;
		mRewardedAdsDelegate = rewardedAdsDelegate;
		mConnectivity = connectivity;
	}

	/**
	 * Registering resets the provider to not ready and enabled. Readiness is not reported here, so
	 * the game hears nothing until the next change. Names are lower-cased, so "Foo" and "foo" are
	 * one provider.
	 */
	public synchronized void registerProvider(String name) {
		mProvidersReady.put(name.toLowerCase(), false);
		mProvidersEnabled.put(name.toLowerCase(), true);
	}

	public synchronized void adIsReady(String name) {
		Log.d(TAG, "adIsReady - " + name);
		mProvidersReady.put(name.toLowerCase(), true);
		reportReadiness();
	}

	public synchronized void adIsNotReady(String name) {
		Log.d(TAG, "adIsNotReady - " + name);
		mProvidersReady.put(name.toLowerCase(), false);
		reportReadiness();
	}

	public void adWillShow(String name) {
		Log.d(TAG, "adWillShow - " + name);
		// Only the flag is set under the lock; the game is called after it is released.
		synchronized (this) {
			mAdPlaying = true;
		}
		mRewardedAdsDelegate.adWillShow();
	}

	/**
	 * Passed straight on; no state changes.
	 */
	public void adShouldReward(String name) {
		Log.d(TAG, "adShouldReward - " + name);
		mRewardedAdsDelegate.adShouldReward();
	}

	public void adShouldNotReward(String name) {
		Log.d(TAG, "adShouldNotReward - " + name);
		mRewardedAdsDelegate.adShouldNotReward();
	}

	/**
	 * The playing flag is cleared before the banner is shown again, because banners refuse to show
	 * while a rewarded ad plays.
	 */
	public void adDidClose(String name) {
		Log.d(TAG, "adDidClose - " + name);
		boolean bannersWasShown;
		synchronized (this) {
			mAdPlaying = false;
			// Read and cleared together under the lock, so only one close shows the banner again.
			bannersWasShown = mBannersWasShown;
			mBannersWasShown = false;
		}
		if (bannersWasShown) {
			ServiceManager.instance().getBanners().show();
		}
		mRewardedAdsDelegate.adDidClose();
	}

	public synchronized void updateConnectivityStatus(boolean connected) {
		mConnectivity = connected;
		reportReadiness();
	}

	/**
	 * providerName is the configured name (the bridge's mName). The bridge that carries it is
	 * updated, and its state is kept under the name its callbacks report.
	 */
	public synchronized void setProviderEnableState(boolean enabled, String providerName) {
		// Copies both lists, so bridges in the unused list get the new state as well.
		List<AdsProviderBridgeImpl> bridges = new ArrayList<AdsProviderBridgeImpl>(mService.mAdsProvidersWaterfall);
		bridges.addAll(mService.mAdsProvidersUnused);
		for (AdsProviderBridgeImpl bridge : bridges) {
			// Matched on the configured name, ignoring case; every bridge that matches is updated.
			if (bridge.mName.equalsIgnoreCase(providerName)) {
				bridge.update(enabled, providerName);
				// Kept under the name the bridge reports, which need not be its configured name.
				mProvidersEnabled.put(bridge.getName().toLowerCase(), enabled);
			}
		}
		// Readiness is reported even when no bridge matched.
		reportReadiness();
	}

	public synchronized void updateBannersWasShownStatus(boolean wasShown) {
		mBannersWasShown = wasShown;
	}

	public synchronized boolean isAdPlaying() {
		return mAdPlaying;
	}

	/**
	 * Every caller holds the lock. Ready means connectivity plus at least one provider that is
	 * ready and not disabled; a provider with no enabled entry counts as enabled. E.g. with
	 * connectivity, A ready but disabled and B not ready give false.
	 */
	private void reportReadiness() {
		boolean ready = false;
		if (mConnectivity) {
			for (Map.Entry<String, Boolean> entry : mProvidersReady.entrySet()) {
				ready |= entry.getValue() && !Boolean.FALSE.equals(mProvidersEnabled.get(entry.getKey()));
			}
		}
		// Only a change reaches the game, so repeated adIsReady calls from providers make a single
		// call.
		if (ready != mAdReady) {
			mAdReady = ready;
			if (ready) {
				mRewardedAdsDelegate.adIsReady();
			} else {
				mRewardedAdsDelegate.adIsNotReady();
			}
		}
	}
}
