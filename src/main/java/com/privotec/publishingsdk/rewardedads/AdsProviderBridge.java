package com.privotec.publishingsdk.rewardedads;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

/**
 * One rewarded ads provider in the service's waterfall.
 */
public interface AdsProviderBridge {
	boolean isAdReady();

	boolean showAd();

	/**
	 * AdsProviderDelegate keeps a bridge's enabled state under this name, in lower case.
	 */
	String getName();

	void onResume(AppLifeCycleResumeState resumeState);

	void onPaused();
}
