/*
 * Connects the AppsFlyer SDK to the app lifecycle and to fetched configuration. The constructor
 * registers with the lifecycle manager and builds a configuration fetcher seeded with the given
 * key and purchase flag. When configuration arrives, onConfigurationFetched starts AppsFlyer once
 * per session on the UI thread and forwards install conversion data to the analytics extension.
 * reportPurchase sends purchase events only after configuration has switched tracking on. onResume
 * clears the reported flag for a new session or restart, so a later fetch starts tracking again.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, AppsFlyer {
	private static final String TAG = AppsFlyerImpl.class.getSimpleName();
	private static final String APPSFLYER = "appsFlyer";
	private static final String APPSFLYER_DEVKEY = "appsFlyerKey";

	private static final String GCM_PROJECT_NUMBER = "gcmProjectNumber";
	private static final String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";

	private final ConfigurationFetcherHelper mConfigurationFetcher;
	private final PublishingSDKAppInfo mAppInfo;
	/**
	 * Stays false until onConfigurationFetched reads the flag, so purchases reported before then
	 * are dropped.
	 */
	private boolean mEnablePurchaseTracking = false;
	/**
	 * Set before the start-up runnable is posted, so init and startTracking are posted at most
	 * once until onResume clears it.
	 */
	private boolean mReported;

	public AppsFlyerImpl(PublishingSDKAppInfo appInfo, String devKey, boolean enablePurchaseTracking, AppLifeCycleMgr alcm){
		alcm.register(this);

		mAppInfo = appInfo;
		HashMap<String, Object> keys = new HashMap<String, Object>();
		// With a null devKey, neither entry goes into the defaults map, so both values depend only
		// on the fetched configuration.
		if(devKey != null) {
			keys.put(APPSFLYER_DEVKEY, devKey);
			keys.put(ENABLE_PURCHASE_TRACKING, enablePurchaseTracking);
		}
		mConfigurationFetcher = new ConfigurationFetcherHelper(keys, APPSFLYER, this);

		mReported = false;

		Log.d(TAG, "4.10.0.0.11");
	}

	@Override
	public void reportPurchase(final String price, final String currency) {
		if (mEnablePurchaseTracking){
			float fPrice = 0.0f;
			try{
				if (price != null){
					fPrice = Float.parseFloat(price);
				}
			}catch(NumberFormatException e){
				Log.d(TAG, "PSDKAppsFlyer Exception: " + e.getLocalizedMessage());
			}
			// A null price, an unparsable one such as "abc", and "0" all leave fPrice at zero and
			// are rejected here. Negative values still pass.
			if (fPrice == 0.0f){
				ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called with price zero", 1);
				return;
			}
			if (currency == null || currency.isEmpty()){
				ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", 1);
				return;
			}

			mAppInfo.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Map<String, Object> eventValue = new HashMap<String, Object>();
					// The original price string is sent, not the parsed float.
					eventValue.put("af_revenue", price);
					eventValue.put("af_currency",  currency);
					AppsFlyerLib.getInstance().trackEvent(mAppInfo.getActivity().getApplicationContext(),
							"af_purchase", eventValue);
					Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
				}
			});
		}
	}

	@Override
	public void onConfigurationFetched(boolean success) {
		final String appsFlyerKey = mConfigurationFetcher.getString(APPSFLYER_DEVKEY);
		final String gcmProjectNumber = mConfigurationFetcher.getString(GCM_PROJECT_NUMBER);
		// A missing or empty key turns purchase tracking off and skips SDK start-up, whatever the
		// success argument says.
		if(appsFlyerKey == null || appsFlyerKey.length() == 0){
			mEnablePurchaseTracking = false;

			return;
		}

		// The flag is set on the calling thread before posting, so a second fetch that arrives
		// before the runnable runs does not post another start-up.
		if(!mReported) {
			mReported = true;

			mAppInfo.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Uninstall tracking is enabled before init, and only when a project number
					// was configured.
					if(gcmProjectNumber != null) {
						AppsFlyerLib.getInstance().enableUninstallTracking(gcmProjectNumber);
					}

					AppsFlyerLib.getInstance().init(appsFlyerKey, new AppsFlyerConversionListener() {
						@Override
						public void onInstallConversionDataLoaded(final Map<String, String> conversionData) {
							// Null or empty conversion data is never forwarded.
							if(conversionData != null && !conversionData.isEmpty()) {
								// If the service manager does not exist yet, the attribution
								// report is retried once after 2000 ms on a timer thread.
								if(ServiceManager.instance() == null) {
									Timer timer = new Timer();
									timer.schedule(new TimerTask() {

										@Override
										public void run() {
											if(ServiceManager.instance() != null && ServiceManager.instance().getAnalyticsExt() != null) {
												ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(conversionData);
											}
										}
									}, 2000);
								}
								else if(ServiceManager.instance().getAnalyticsExt() != null) {
									ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(conversionData);
								}
							}
						}

						@Override
						public void onInstallConversionFailure(String error) {
							;
						}

						@Override
						public void onAppOpenAttribution(Map<String, String> conversionData) {
							;
						}

						@Override
						public void onAttributionFailure(String error) {
							;
						}

					}, mAppInfo.getActivity());
					// startTracking follows init, which has already registered the key and
					// listener.
					AppsFlyerLib.getInstance().startTracking(mAppInfo.getActivity().getApplication());

					Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
				}
			});
		}

		// Re-read on every fetch that has a key, and it defaults to true when the configuration
		// leaves the flag out.
		mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
	}

	@Override
	public void onConnectivityChanged() {
		;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeReason, Object caller) {
		// Other resume reasons keep mReported set, so a plain resume does not start the SDK a
		// second time.
		if(resumeReason == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeReason == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
			mReported = false;
		}
	}

}
