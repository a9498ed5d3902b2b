// Stand-in for the AdColony SDK's interstitial: a blank ad that reports opened, rewarded and closed when shown.
package com.adcolony.sdk;

import android.util.Log;

public class AdColonyInterstitial {
	private static final String TAG = "AdColonyInterstitial";

	private final String mZoneId;
	private final AdColonyInterstitialListener mListener;
	private volatile boolean mShown = false;

	AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
		mZoneId = zoneId;
		mListener = listener;
	}

	// A shown ad cannot be played again.
	public boolean isExpired() {
		return mShown;
	}

	public boolean show() {
		if (mShown) {
			Log.d(TAG, "show ignored: ad for zone=" + mZoneId + " was already shown");
			return false;
		}

		mShown = true;
		Log.d(TAG, "show zone=" + mZoneId);
		// Unlike AdColony's full-screen ad, this stub shows nothing and closes at once.
		AdColony.post(new Runnable() {
			@Override
			public void run() {
				mListener.onOpened(AdColonyInterstitial.this);
				AdColonyRewardListener rewardListener = AdColony.mRewardListener;
				if (rewardListener != null) {
					rewardListener.onReward(new AdColonyReward(mZoneId, true));
				}
				mListener.onClosed(AdColonyInterstitial.this);
			}
		});
		return true;
	}
}
