/*
 * Listens to the Unity Ads SDK and reports readiness, showing, closing and rewards to the provider
 * delegate under the name UnityAds. A failed fetch starts a timer that polls the SDK every second,
 * and a completed fetch stops it. scheduleTimer cancels any old timer first, so at most one poll
 * runs. The delegate is told at construction that no ad is ready.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UnityAdsDelegate extends ProvidersDelegate implements IUnityAdsListener {
	private static final String TAG = UnityAdsDelegate.class.getSimpleName();
	/***********************************************************************************************
	 * 
	 * Data
	 * 
	 **********************************************************************************************/
	private Timer mTimer = null;

	/***********************************************************************************************
	 * 
	 * Public Interface
	 * 
	 **********************************************************************************************/
	public UnityAdsDelegate(AdsProviderDelegate delegate) {
		assert (delegate != null);

		this.mDelegate = delegate;
		mEnabled = true;
		mDelegate.registerProvider("UnityAds");
		mDelegate.adIsNotReady("UnityAds");
	}

	/***********************************************************************************************
	 * 
	 * Public Interface
	 * 
	 **********************************************************************************************/
	@Override
	public synchronized void onFetchCompleted() {
		if (mEnabled) {
			mDelegate.adIsReady("UnityAds");
			Log.d(TAG, "Ad is ready");
			
			// Stops the poll, including when this method was called from the poll's own task.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	@Override
	public void onFetchFailed() {
		if (mEnabled) {
			mDelegate.adIsNotReady("UnityAds");
			Log.d(TAG, "Ad is not ready");
			
			scheduleTimer();
		}
	}

	@Override
	public void onHide() {
		mDelegate.adDidClose("UnityAds");
		Log.d(TAG, "Ad did close");
	}

	@Override
	public void onShow() {
		mDelegate.adWillShow("UnityAds");
		Log.d(TAG, "Ad will show");
	}

	@Override
	public void onVideoStarted() {
		
	}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		if (skipped) {
			mDelegate.adShouldNotReward("UnityAds");
		} else {
			mDelegate.adShouldReward("UnityAds");
		}
		
		// After each video, readiness is checked again. If no next ad is available, polling starts
		// just as it does after a failed fetch.
		if (UnityAds.canShow() && UnityAds.canShowAds()) {
			onFetchCompleted();
		}
		else {
			onFetchFailed();
		}
		
		Log.d(TAG, "Ad should " + (skipped ? "not " : "") + "reward");
	}
	
	/**
	 * Holds the same lock as onFetchCompleted, which the poll calls, so the timer field is
	 * replaced and cleared under one lock.
	 */
	private synchronized void scheduleTimer() {
		if (mEnabled) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			
			mTimer = new Timer();

			TimerTask t = new TimerTask() {

				@Override
				public void run() {
					if (UnityAds.canShow() && UnityAds.canShowAds()) {
						onFetchCompleted();
					}
				}
			};

			// start right away, then poll every second
			mTimer.schedule(t, new Date(), 1000);
		}
		else {
			// When disabled, it only stops any running poll.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}
}
