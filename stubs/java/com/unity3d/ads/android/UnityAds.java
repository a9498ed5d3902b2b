// Stand-in for the Unity Ads 1.x SDK: a local ad service with one blank video ad, fetched again after each show.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class UnityAds {
	private static final String TAG = "UnityAds";

	private static volatile Activity mActivity = null;
	private static volatile IUnityAdsListener mListener = null;
	private static volatile String mGameId = null;
	private static volatile String mZoneId = null;
	private static volatile boolean mAdAvailable = false;
	private static volatile boolean mShowing = false;

	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
		if (activity == null || TextUtils.isEmpty(gameId)) {
			Log.e(TAG, "init failed: no activity or game id");
			return;
		}

		mActivity = activity;
		mGameId = gameId;
		mListener = listener;
		Log.d(TAG, "init gameId=" + gameId);
		fetch();
	}

	public static void changeActivity(Activity activity) {
		mActivity = activity;
	}

	public static boolean canShow() {
		return mGameId != null && mActivity != null && !mShowing;
	}

	public static boolean canShowAds() {
		return mAdAvailable;
	}

	public static boolean setZone(String zoneId) {
		mZoneId = zoneId;
		return true;
	}

	public static boolean show() {
		if (!canShow() || !canShowAds()) {
			Log.d(TAG, "show ignored: no ad available");
			return false;
		}

		mAdAvailable = false;
		mShowing = true;
		final String rewardItemKey = TextUtils.isEmpty(mZoneId) ? "rewarded" : mZoneId;
		Log.d(TAG, "show zone=" + rewardItemKey);
		post(new Runnable() {
			@Override
			public void run() {
				IUnityAdsListener listener = mListener;
				if (listener != null) {
					listener.onShow();
					listener.onVideoStarted();
					// No video plays here: every show reports an unskipped completion at once,
					// unlike the real SDK.
					listener.onVideoCompleted(rewardItemKey, false);
				}
				mShowing = false;
				if (listener != null) {
					listener.onHide();
				}
				fetch();
			}
		});
		return true;
	}

	private static void fetch() {
		mAdAvailable = true;
		post(new Runnable() {
			@Override
			public void run() {
				IUnityAdsListener listener = mListener;
				if (listener != null) {
					listener.onFetchCompleted();
				}
			}
		});
	}

	// Callbacks reach the app on the UI thread, as from the real SDK.
	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
