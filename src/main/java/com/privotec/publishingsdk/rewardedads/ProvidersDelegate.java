package com.privotec.publishingsdk.rewardedads;

/**
 * Base of the providers' SDK listeners, which report to the shared AdsProviderDelegate.
 */
public abstract class ProvidersDelegate {
	/**
	 * Protected so each provider's listener subclass can report through this shared delegate.
	 */
	protected AdsProviderDelegate mDelegate;
	protected boolean mEnabled;
}
