/*
 * Turns AdColony reward callbacks into the provider delegate's reward and no-reward calls under
 * the name AdColony. It registers that name with the delegate when built.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;

public class AdColonyDelegate extends ProvidersDelegate implements AdColonyRewardListener {
	private static final String TAG = AdColonyDelegate.class.getSimpleName();
	
	public AdColonyDelegate(AdsProviderDelegate delegate) {
		assert (delegate != null);

		this.mDelegate = delegate;
		mEnabled = true;
		mDelegate.registerProvider("AdColony");
	}

	@Override
	public void onReward(AdColonyReward adColonyReward) {
		// Every reward callback yields exactly one of the two reports, depending on success.
		if (adColonyReward.success()) {
			mDelegate.adShouldReward("AdColony");
			Log.d(TAG, "ad should reward for zone=" + adColonyReward.getZoneID());
		}
		else {
			mDelegate.adShouldNotReward("AdColony");
			Log.d(TAG, "ad should not reward for zone=" + adColonyReward.getZoneID());
		}
	}
}
