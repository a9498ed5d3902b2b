/*
 * Connects AdColony interstitials to the provider delegate used for rewarded ads. init configures
 * AdColony and starts the first request. Each request runs on a new thread, and its listener keeps
 * the loaded ad in mAd and reports readiness changes to the delegate. A close, an expiry, an
 * unfilled request after a delay, and a resume with no ad held each start another request. Rewards
 * arrive separately through AdColonyDelegate, which init registers as the reward listener.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AdColonyBridge extends AdsProviderBridgeImpl {
	private static final String TAG = AdColonyBridge.class.getSimpleName(); 
	
	/**
	 * Set by the listener when a request fills and cleared when the ad closes; read by isAdReady
	 * and showAd.
	 */
	private AdColonyInterstitial mAd;
	private Activity mActivity = null;
	private AdColonyDelegate mAdColonyDelegate = null;

	private String mZoneId = "";
	
	@Override
	public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
		mAd = null;

		mEnabled = true;

		
		String store = keys.getString("store");
		String appVersion = keys.getString("appVersion");
		
		String applicationId = keys.getString("adColonyApplicationId");
		mZoneId = keys.getString("adColonyZoneId");
		
		// If any key is empty, init returns before creating the delegate. mAdColonyDelegate then
		// stays null, so onResume never requests.
		if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(mZoneId) || TextUtils.isEmpty(store) || TextUtils.isEmpty(appVersion)) {
			Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
			return;
		}
		
		mAdColonyDelegate = new AdColonyDelegate(delegate);
		mActivity = activity;
		mProviderDelegate = mAdColonyDelegate;
		
		AdColony.configure(mActivity, applicationId, mZoneId);
		AdColony.setRewardListener(mAdColonyDelegate);
		
		Log.d(TAG, "Initialized with applicationId=" + applicationId + " zoneID=" + mZoneId);

		requestInterstitial();
	}
	
	private void requestInterstitial() {
		// The request is issued from a new thread, and the listener callbacks write mAd from
		// whatever thread AdColony delivers them on.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {				
				
								
				AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
					@Override
					public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
						mAd = adColonyInterstitial;
						// The ready report goes to the outer delegate held by AdColonyDelegate.
						mAdColonyDelegate.mDelegate.adIsReady("AdColony");
					}

					@Override
					public void onRequestNotFilled(AdColonyZone zone) {
						super.onRequestNotFilled(zone);
						mAdColonyDelegate.mDelegate.adIsNotReady("AdColony");
						Log.d(TAG, "ad request failed for zone=" + mZoneId);

						final Timer timer = new Timer();

						TimerTask t = new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								requestInterstitial();
							}
						};

						// Retries an unfilled request after 20 seconds, on a Timer that ends
						// once it has run.
						timer.schedule(t, 20000);						
					}

					@Override
					public void onOpened(AdColonyInterstitial ad) {
						super.onOpened(ad);
						mAdColonyDelegate.mDelegate.adWillShow("AdColony");
						Log.d(TAG, "ad will show for zone=" + mZoneId);
					}

					@Override
					public void onClosed(AdColonyInterstitial ad) {
						super.onClosed(ad);
						// The shown ad cannot be replayed, so the bridge drops it, reports not
						// ready and requests a new one.
						mAd = null;
						mAdColonyDelegate.mDelegate.adIsNotReady("AdColony");
						mAdColonyDelegate.mDelegate.adDidClose("AdColony");
						Log.d(TAG, "ad did close");
						requestInterstitial();
					}

					@Override
					public void onExpiring(AdColonyInterstitial ad) {
						// The expiring ad stays in mAd, but isAdReady and internalIsAdReady reject
						// it once isExpired is true.
						super.onExpiring(ad);
						mAdColonyDelegate.mDelegate.adIsNotReady("AdColony");
						requestInterstitial();
					}
					
				};
								
				AdColony.requestInterstitial(mZoneId, listener); 
			}
		});
		
		t.start();	
	}

	@Override
	public boolean isAdReady() {
		boolean retval = false;
		
		// A disabled bridge reports no ad even when one is loaded; internalIsAdReady skips this
		// check.
		if (mEnabled) {
			if ((mAd != null) && (!mAd.isExpired())) {
				retval = true;
			}
		}
		
		Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + (retval ? "YES" : "NO"));
		
		return retval;
	}

	@Override
	public boolean showAd() {
		boolean shown = false;
		
		// Showing goes through isAdReady, so the method returns false when the bridge is disabled
		// or holds no unexpired ad.
		if (isAdReady()) {
			mAd.show();
			Log.d(TAG, "showAd for zone=" + mZoneId);
			shown = true;
		}
		
		return shown;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		Log.d(TAG, "onResume"); 

		// Requests only when no ad is held and init configured AdColony. An expired ad is
		// replaced through onExpiring.
		if (mAd == null && mAdColonyDelegate != null) {
			requestInterstitial();			
		}
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused"); 

	}

	@Override
	public String getName() {
		return "AdColony";
	}

	@Override
	public boolean internalIsAdReady() {
		boolean retval = false;

		if ((mAd != null) && (!mAd.isExpired())) {
			retval = true;
		}

		return retval;
	}
}
