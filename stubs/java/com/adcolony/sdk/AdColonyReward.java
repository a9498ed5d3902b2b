// Stand-in for the AdColony SDK's reward report.
package com.adcolony.sdk;

/**
 * Lacks the SDK's reward name and amount getters.
 */
public class AdColonyReward {
	private final String mZoneId;
	private final boolean mSuccess;

	AdColonyReward(String zoneId, boolean success) {
		mZoneId = zoneId;
		mSuccess = success;
	}

	public boolean success() {
		return mSuccess;
	}

	public String getZoneID() {
		return mZoneId;
	}
}
