/*
 * Connects Unity Ads to the provider delegate for rewarded ads. init starts the SDK with a
 * UnityAdsDelegate as its listener, which reports readiness and rewards. This bridge answers
 * readiness from the SDK's own checks and shows in the configured zone.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.unity3d.ads.android.UnityAds;

public class UnityAdsBridge extends AdsProviderBridgeImpl {
	private static final String TAG = UnityAdsBridge.class.getSimpleName(); 
	
	private Activity mActivity = null;
	private UnityAdsDelegate mUnityAdsDelegate = null;

	private String mZoneId = "";
	
	@Override
	public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
		mEnabled = true;

		String gameId = keys.getString("unityAdsGameId");
		mZoneId = keys.getString("unityAdsZoneId");
		
		// On missing keys the SDK is not started and mActivity stays null.
		if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(mZoneId)) {
			Log.d(TAG, "Initialization failed for missing keys: unityAdsGameId | unityAdsZoneId");
			return;
		}
		
		mUnityAdsDelegate = new UnityAdsDelegate(delegate);
		mActivity = activity;
		mProviderDelegate = mUnityAdsDelegate;
				
		try {
			// Exceptions from starting the SDK are logged, not rethrown, so init returns normally
			// either way.
			UnityAds.init(mActivity, gameId, mUnityAdsDelegate);
			UnityAds.changeActivity(mActivity);
			
			
			Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);
		} catch (Exception e) {
			Log.e(TAG, "Unity Ads failed with Exception: " + e.getLocalizedMessage());	
		}
	}

	@Override
	public boolean isAdReady() {
		boolean retval = false;
		
		if (mEnabled) {
			// Both SDK checks must pass. Readiness is asked of the SDK on every call rather than
			// cached.
			if (UnityAds.canShow() && UnityAds.canShowAds()) {
				retval = true;
			}
		}
		
		Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
		
		return retval;
	}

	@Override
	public boolean showAd() {
		boolean shown = false;
		
		if (isAdReady()) {
			Log.d(TAG, "showAd for zone=" + mZoneId);
			// The zone is set right before each show.
			UnityAds.setZone(mZoneId);
			UnityAds.show();
			shown = true;
		}
		
		return shown;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		Log.d(TAG, "onResume"); 
		// Points the SDK at the stored activity again after each resume.
		UnityAds.changeActivity(mActivity);
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused"); 
	}

	@Override
	public String getName() {
		return "UnityAds";
	}

	@Override
	public boolean internalIsAdReady() {
		boolean retval = false;

		if (UnityAds.canShow() && UnityAds.canShowAds()) {
			retval = true;
		}

		return retval;
	}

	@Override
	public void update(boolean validKey, String providerName) {

		super.update(validKey, providerName);
		
	}
}
