package com.privotec.publishingsdk.analytics;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the analytics agents. Each event goes through agentModifyParams and agentValidateParams,
 * then is sent, or is kept in StorageManager while the agent is in storage mode or the send fails.
 * The constructor registers the agent with the life-cycle manager.
 */
public abstract class AnalyticsAgent extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
	private static final String TAG = AnalyticsAgent.class.getSimpleName();
	// The agent's settings are the "analytics" section, locally (psdk.json) and in the fetched
	// configuration alike; each agent reads its own sub-dictionary, named by getServiceParamKey().
	private static final String ANALYTICS_SERVICE_NAME = "analytics";
	private static final String ANALYTICS_AGENT_KEY = "key";

	protected PublishingSDKAppInfo mAppInfo;
	protected ConfigurationFetcherHelper mConfig;
	protected StorageManager mStorageManager;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
	protected boolean mEnabled;
	protected boolean mStoreEventsMode;
	protected String mKey;
	/**
	 * The key the last agentConfigure call ran with.
	 */
	protected String mPreviousKey;

	protected AnalyticsAgent() {
	}

	protected AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configMap, StorageManager storageManager, AppLifeCycleMgr lifeCycleManager, AnalyticsDelegate delegate) {
		mAppInfo = appInfo;
		mStorageManager = storageManager;
		mAppLifeCycleMgr = lifeCycleManager;
		mEnabled = true;
		// Events are stored until the agent says it can send them (endStoredMode).
		mStoreEventsMode = true;
		mConfig = new ConfigurationFetcherHelper(configMap, ANALYTICS_SERVICE_NAME, this);
		mAppLifeCycleMgr.register(this);
	}

	protected abstract String getServiceParamKey();

	/**
	 * Called on each fetch once a key is known; keySent is true when the fetch brought a key that
	 * this launch had not had yet (its first configuration's key, or a new one).
	 */
	protected abstract boolean agentConfigure(boolean keySent);

	protected abstract JSONObject agentModifyParams(String event, JSONObject params);

	protected abstract void agentValidateParams(String event, JSONObject params);

	/**
	 * Returns false when the event could not be sent and should be stored.
	 */
	protected abstract boolean agentLogEvent(String event, JSONObject params);

	protected abstract PSDKTimeManager getPsdkTimeManager();

	public abstract String getName();

	protected void flushIsDone() {
	}

	protected void onAgentDisabled() {
	}

	/**
	 * Synchronized with endStoredMode, so an event logged while stored events are resent waits for
	 * them and keeps its place after them. isTimed and isInternal play no part here.
	 */
	public synchronized void logEvent(String event, JSONObject params, boolean isTimed, boolean isInternal) {
		sendEvent(event, params);
	}

	/**
	 * Leaves storage mode and resends this agent's stored events, which are built already.
	 */
	protected synchronized void endStoredMode() {
		// Cleared first so the resent events reach agentLogEvent instead of being stored again.
		// removeEvents has already deleted the file, so an event that fails again is appended
		// anew.
		mStoreEventsMode = false;
		for (Pair<String, JSONObject> storedEvent : mStorageManager.removeEvents(getName())) {
			sendEvent(storedEvent.first, storedEvent.second);
		}
		flushIsDone();
	}

	private void sendEvent(String event, JSONObject params) {
		// This also runs for events resent from storage, so agentModifyParams sees their stored
		// params.
		JSONObject builtParams = agentModifyParams(event, params);
		agentValidateParams(event, builtParams);
		// In storage mode agentLogEvent is not called at all. A null result from agentModifyParams
		// is never stored.
		if (mStoreEventsMode || !agentLogEvent(event, builtParams)) {
			if (builtParams != null) {
				mStorageManager.storeEvent(getName(), event, builtParams);
			}
		}
	}

	/**
	 * Null when the agent's sub-dictionary is missing, or when its key is missing or empty.
	 */
	private String getConfiguredKey() {
		ConfigurationFetcherHelper agentConfig = mConfig.getHelper(getServiceParamKey());
		String key = agentConfig != null ? agentConfig.getString(ANALYTICS_AGENT_KEY) : null;
		return key != null && !key.isEmpty() ? key : null;
	}

	@Override
	public void onConfigurationFetched(boolean success) {
		String key = getConfiguredKey();
		// A fetch without a key leaves the earlier mKey in place, and keySent is then false.
		boolean keySent = key != null && !key.equals(mKey);
		if (keySent) {
			mKey = key;
		}
		// Without any key there is nothing to configure and events stay stored.
		if (mKey == null) {
			Log.d(TAG, getName() + " has no key yet - events are stored.");
			return;
		}
		agentConfigure(keySent);
		mPreviousKey = mKey;
	}

	@Override
	public void onConnectivityChanged() {
	}

	public void endTimedEvent(String event, JSONObject params) {
	}

	public boolean requestEngagement(String decisionPoint, JSONObject params) {
		return false;
	}

	public String getCustomerUserId() {
		return null;
	}

	public String getFlurryAPIKey() {
		return null;
	}

	public void addExtras(JSONObject extras) {
	}

	public void reportAttributionEvent(Map<String, String> params) {
	}
}
