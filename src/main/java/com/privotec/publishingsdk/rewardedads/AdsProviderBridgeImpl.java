package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * Base of the provider bridges, which the service creates by name from the "rvProviders" entries.
 */
public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
	private static final String TAG = AdsProviderBridgeImpl.class.getSimpleName();

	protected String mName;							/**	The configured provider name ("provider"), by which the service reuses the bridge */
	protected boolean mEnabled;						/**	False while the bridge sits in the service's unused list */
	protected ProvidersDelegate mProviderDelegate;	/**	The provider's SDK listener; stays null when init found its keys missing */

	/**
	 * The first call on a new bridge: it takes the configured name. Each bridge checks its own keys in init.
	 */
	public boolean validateCredentials(ConfigurationFetcherHelper keys) {
		// Only takes the name; validation here always passes.
		mName = keys.getString("provider");
		return true;
	}

	public abstract void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);

	/** Whether the provider holds an ad, enabled or not. */
	public abstract boolean internalIsAdReady();

	/**
	 * Sets the bridge's flag and its listener's copy; the listener is skipped when init left it
	 * null.
	 */
	public void update(boolean validKey, String providerName) {
		Log.d(TAG, providerName + (validKey ? " enabled" : " disabled"));
		mEnabled = validKey;
		if (mProviderDelegate != null) {
			mProviderDelegate.mEnabled = validKey;
		}
	}
}
