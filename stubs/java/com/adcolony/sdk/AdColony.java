// Stand-in for the AdColony SDK: a local ad service that fills a blank ad for each configured zone.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
	private static final String TAG = "AdColony";

	private static final Set<String> mZoneIds = new HashSet<String>();
	private static String mAppId = null;
	static volatile AdColonyRewardListener mRewardListener = null;

	public static synchronized boolean configure(Activity activity, String appId, String... zoneIds) {
		if (activity == null || TextUtils.isEmpty(appId)) {
			Log.e(TAG, "configure failed: no activity or app id");
			return false;
		}

		mAppId = appId;
		mZoneIds.clear();
		mZoneIds.addAll(Arrays.asList(zoneIds));
		Log.d(TAG, "configured appId=" + appId + " zones=" + mZoneIds);
		return true;
	}

	public static boolean setRewardListener(AdColonyRewardListener listener) {
		mRewardListener = listener;
		return true;
	}

	/**
	 * The fill is decided at once from the configured zones, with none of the real SDK's network
	 * fetch; the answer still arrives later, on the main thread.
	 */
	public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
		final boolean filled;
		synchronized (AdColony.class) {
			filled = mAppId != null && mZoneIds.contains(zoneId);
		}

		if (listener == null) {
			return false;
		}

		Log.d(TAG, "requestInterstitial zone=" + zoneId + (filled ? " filled" : " not filled"));
		post(new Runnable() {
			@Override
			public void run() {
				if (filled) {
					listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
				} else {
					listener.onRequestNotFilled(new AdColonyZone());
				}
			}
		});
		return filled;
	}

	// Callbacks reach the app on the UI thread, as from the real SDK.
	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
