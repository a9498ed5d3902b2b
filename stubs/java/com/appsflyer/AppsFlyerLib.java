// Stand-in for the AppsFlyer SDK (4.x API): keeps what it is told to track in the log, tag "AppsFlyerLib", one "trackEvent <name> <values>" line per event.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";

	private static final AppsFlyerLib mInstance = new AppsFlyerLib();

	private String mDevKey = null;
	private AppsFlyerConversionListener mConversionListener = null;
	private boolean mTracking = false;

	public static AppsFlyerLib getInstance() {
		return mInstance;
	}

	public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
		if (TextUtils.isEmpty(devKey)) {
			Log.e(TAG, "init failed: no dev key");
			return this;
		}

		mDevKey = devKey;
		mConversionListener = listener;
		Log.i(TAG, "init devKey=" + devKey);
		return this;
	}

	public synchronized void startTracking(Application application) {
		if (mDevKey == null) {
			Log.w(TAG, "startTracking before init: dropped");
			return;
		}

		mTracking = true;
		Log.i(TAG, "startTracking " + (application != null ? application.getPackageName() : null));

		// There is no attribution server behind this stand-in, so no conversion data ever comes.
		final AppsFlyerConversionListener listener = mConversionListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onInstallConversionFailure("no attribution server");
				}
			});
		}
	}

	public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		if (!mTracking) {
			Log.w(TAG, "trackEvent before init and startTracking: dropped " + eventName);
			return;
		}

		Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
	}

	public synchronized void enableUninstallTracking(String gcmProjectNumber) {
		// Only logs the number; the real SDK uses it to track uninstalls.
		Log.i(TAG, "enableUninstallTracking " + gcmProjectNumber);
	}
}
