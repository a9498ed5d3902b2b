/*
 * Sends analytics events to an AWS Kinesis stream through a TTKinesisRecorder, and keeps them in
 * the base agent's storage mode until a recorder, a user id and an unexpired key are all present.
 * agentConfigure decodes the region, stream and session credentials from the configured key;
 * setupKinesis then builds the recorder on a single-thread executor. A Timer hands a submission
 * task to that same executor every mInterval seconds, so record saves, submissions and setup never
 * run at the same time. agentModifyParams and startNewSession build event envelopes, and
 * saveKinesisLog fills in defaults and counters before saving each one. onResume starts the timer
 * and sessions, and onStop flushes records and returns to storage mode.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class TTAnalyticsAgent extends AnalyticsAgent {
	public static final String TAG = TTAnalyticsAgent.class.getSimpleName();
	/**
	 * Key for a random UUID that saveKinesisLog gives each record that lacks one; a record that
	 * already has it keeps its value when it is saved again.
	 */
	public static final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";

	public final String ANALYTICS_TT_KEY = "key";
	public final String ANALYTICS_TT_INTERVAL = "interval";
	public final String ANALYTICS_TT_SESSION_DURATION = "sessionDuration";

	public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
	public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";

	public final String TT_ANALYTICS_USER_ID = "userId";
	public final String TT_ANALYTICS_TTID = "ttID";
	public final String TT_ANALYTICS_SESSION_ID = "sessionId";
	public final String TT_ANALYTICS_TYPE = "type";
	public final String TT_ANALYTICS_TIME = "time";
	public final String TT_ANALYTICS_PARAMS = "params";
	public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
	public final String TT_ANALYTICS_STORE = "store";
	public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
	public final String TT_ANALYTICS_OS_VERSION = "osVersion";
	public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
	public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
	public final String TT_ANALYTICS_APP_VERSION = "appVersion";
	public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
	public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
	public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
	public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
	public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
	public final String TT_ANALYTICS_GEO_CODE = "geoCode";

	public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
	/**
	 * Fallback geo code, used when the config has none or mGeoCode is null at send time.
	 */
	public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";
	public final String TT_ANALYTICS_EVENT_NAME = "eventName";
	public final String TT_ANALYTICS_LOG_EVENT_IN_BACKROUND = "inBackground";
	public final String TT_ANALYTICS_EXPERIMENT_GROUP = "experimentGroup";
	public final String TT_ANALYTICS_EXPERIMENT_NAME = "experimentName";
	public final String TT_ANALYTICS_PROFILE_ID = "profileId";
	public final String TT_ANALYTICS_PROFILE_NAME = "profileName";

	/**
	 * Joda pattern with millisecond precision and a numeric UTC offset from Z, formatted with
	 * Locale.US so digits and separators don't vary with the device locale.
	 */
	public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";

	public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
	public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
	public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";

	/**
	 * Holds mExpiration as absolute epoch milliseconds, so a key received in one launch can be
	 * checked in later launches.
	 */
	private final String TT_ANALYTICS_EXP_PERSISTENCY_KEY = "ttAnalyticsExpiration";
	/**
	 * Both counters are persisted after every increment, so numbering continues across app
	 * restarts instead of starting again at 0.
	 */
	public final String TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsLogEventCounter";
	public final String TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsSentEventCounter";

	public final String TT_ANALYTICS_LOG_EVENT_COUNTER = "logEventCounter";
	public final String TT_ANALYTICS_SENT_EVENT_COUNTER = "sentEventCounter";

	/**
	 * Null until setupKinesis succeeds; saveKinesisLog, submitKinesisRecords and
	 * determineStorageMode all check it before use.
	 */
	protected TTKinesisRecorder mTTKinesisRecorder;

	protected Regions mRegion;
	protected String mStream;
	protected String mEncodedKey;
	protected String mSecret;
	protected String mToken;
	/**
	 * Epoch milliseconds after which the key counts as expired; -1 when nothing was ever
	 * persisted, which always counts as expired.
	 */
	protected long mExpiration;
	protected LocalStorage mLocalStorage;
	protected String mTTID;
	/**
	 * Seconds between timed submissions; a value of 0 is replaced by 60 in both the constructor
	 * and agentConfigure.
	 */
	protected int mInterval;
	/**
	 * True while events must not go to the recorder: before setup finishes and again after onStop.
	 * It is one of the conditions that force storage mode.
	 */
	protected boolean mWaitForKinesisSetup;
	protected Timer mTimer;
	protected String mSessionId;
	/**
	 * Session number for which a sessionStart was last built; it starts at -1 so the first session
	 * always gets one.
	 */
	protected long mSessionStartSentNum;
	protected String mStore;
	protected String mPsdkLanguage;
	protected boolean mUserIdFetchDone;
	protected String mGamePlatformVersion;
	/**
	 * Once set, new envelopes carry the session id and index instead of JSON null.
	 */
	protected boolean mOnResumeCalled;
	protected String mExperimentGroup;
	protected String mExperimentName;
	protected String mProfileId;
	protected String mProfileName;
	protected int mLogEventCounter;
	protected int mSentEventCounter;
	protected AdvertisingIdClient.AdInfo mAdInfo;
	protected String mGeoCode;
	/**
	 * Single-thread executor: setup, record saves, timed submissions and resends run in the order
	 * they were queued.
	 */
	protected ExecutorService mExecutionPool;

	/**
	 * Positions of the fields in the decoded key once it is split on ';'.
	 */
	protected final int ENCODED_DATA_INDEX_REGION = 0;
	protected final int ENCODED_DATA_INDEX_STREAM = 1;
	protected final int ENCODED_DATA_INDEX_KEY = 2;
	protected final int ENCODED_DATA_INDEX_SECRET = 3;
	protected final int ENCODED_DATA_INDEX_TOKEN = 4;
	protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
	protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;

	/**
	 * Leaves every field at its default, including a null executor and an interval of 0.
	 */
	protected TTAnalyticsAgent() {
	}

	/**
	 * Nulling the timer lets scheduleKinesis create a fresh one, because a cancelled Timer can't
	 * be scheduled again.
	 */
	protected void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	/**
	 * Restarts the timer with the current mInterval; the first submission runs at once because
	 * scheduleKinesis uses a delay of 0.
	 */
	protected void resetTimer() {
		cancelTimer();
		scheduleKinesis();
	}

	@Override
	protected String getServiceParamKey() {
		return "ttAnalytics";
	}

	/**
	 * Reads the interval, store, language and geo code from config and restores both persisted
	 * counters; the sending path stays inactive until agentConfigure runs.
	 */
	public TTAnalyticsAgent(final PublishingSDKAppInfo appInfo, Map<String, Object> configMap, StorageManager storageManager, AppLifeCycleMgr lifeCycleManager, AnalyticsDelegate delegate) {
		super(appInfo, configMap, storageManager, lifeCycleManager, null);
		mLocalStorage = new LocalStorage(mAppInfo.getActivity());
		mSessionStartSentNum = -1;
		mUserIdFetchDone = false;
		this.mOnResumeCalled = false;
		mExecutionPool = Executors.newSingleThreadExecutor();
		ConfigurationFetcherHelper psdkConfig = mConfig.getHelper(getServiceParamKey());
		mGamePlatformVersion = mConfig.getString("gamePlatformVersion");
		// Without the service helper mInterval stays 0, and the check below turns it into 60.
		if (psdkConfig != null)
			mInterval = psdkConfig.getInt(ANALYTICS_TT_INTERVAL, 60);
		mStore = mConfig.getString(TT_ANALYTICS_STORE);
		mPsdkLanguage = mConfig.getString(TT_ANALYTICS_PSDK_LANG);
		if (mInterval == 0)
			mInterval = 60;
		mWaitForKinesisSetup = true;
		// The counters are stored as longs and cast back to int here.
		mLogEventCounter = (int)mLocalStorage.getLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, 0);
		mSentEventCounter = (int)mLocalStorage.getLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, 0);
		mGeoCode = mConfig.getString(TT_ANALYTICS_GEO_CODE, TT_ANALYTICS_UNKNOWN_VAL);
	}

	@Override
	protected boolean agentConfigure(boolean keySent) {
		int prevInterval = mInterval;
		ConfigurationFetcherHelper psdkConfig = mConfig.getHelper(getServiceParamKey());
		if (psdkConfig != null)
			mInterval = psdkConfig.getInt(ANALYTICS_TT_INTERVAL, 60); // config override of interval param

		if (keySent) {
			mExpiration = new DateTime().getMillis() + mConfig.getLong(ANALYTICS_TT_SESSION_DURATION, 86400)*1000;
			mLocalStorage.setLong(TT_ANALYTICS_EXP_PERSISTENCY_KEY, mExpiration);
		}
		else
			mExpiration = mLocalStorage.getLong(TT_ANALYTICS_EXP_PERSISTENCY_KEY, -1);

		// An expired key stops configuration here, before the id, experiment data and recorder are
		// refreshed, so events stay in storage mode.
		if (mExpiration <= new DateTime().getMillis()) {
			Log.e(TAG, "key recieved from service has expired. Events will be internally logged but sent only when valid key is recieved and initiated.");
			return true;
		}
		if (mInterval == 0)
			mInterval = 60;

		updateTTID();
		mGeoCode = mConfig.getString(TT_ANALYTICS_GEO_CODE, TT_ANALYTICS_UNKNOWN_VAL);

		// Experiment shall be set in GlobalData
		mExperimentGroup = ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
		if (mExperimentGroup == null) {
			mExperimentGroup = "NA";
		}
		mExperimentName = ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getName();
		if (mExperimentName == null) {
			mExperimentName = "NA";
		}

		mProfileId = ((GlobalData) ServiceManager.instance().getGlobalData()).getProfileId();
		if (mProfileId == null) {
			mProfileId = "NA";
		}
		mProfileName = ((GlobalData) ServiceManager.instance().getGlobalData()).getProfileName();
		if (mProfileName == null) {
			mProfileName = "NA";
		}

		// The same key as last time needs no decoding: an existing recorder is reused and the
		// timer restarted.
		if (mPreviousKey != null && mPreviousKey.equals(mKey)) {
			if (mTTKinesisRecorder != null) {
				mWaitForKinesisSetup = false;
				determineStorageMode();
			}
			resetTimer();
			return true;
		}

		// The timer is only restarted when the interval changed; a new key alone keeps the running
		// schedule.
		if (mInterval != prevInterval) {
			resetTimer();
		}

		// parse data and decode (skipping the key's first character). MUST be in following order.
		// region, stream, encodedKey, secret, token, expiration
		byte[] data = Base64.decode(mKey.getBytes(), 1, mKey.length()-1, Base64.DEFAULT);

		try {
			// The key must split into exactly six fields. The sixth (expiration) is counted but
			// not read; mExpiration comes from the config duration or storage instead.
			String[] params = new String(data, "UTF-8").split(";");
			if (params.length != ENCODED_DATA_NUM_OF_PARAMS) {
				Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
				return true;
			}
			mRegion = getValidRegion(params[ENCODED_DATA_INDEX_REGION]);
			mStream = params[ENCODED_DATA_INDEX_STREAM];
			mEncodedKey = params[ENCODED_DATA_INDEX_KEY];
			mSecret = params[ENCODED_DATA_INDEX_SECRET];
			mToken = params[ENCODED_DATA_INDEX_TOKEN];
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
		}
		// Runs after both the success path and the catch paths, so after a failed parse the
		// recorder is built from the field values the agent already held.
		setupKinesis();
		return true;
	}

	/**
	 * Queued on the executor so the recorder is built off the caller's thread and before any save
	 * queued after it. A failed directory creation is only logged, and the recorder is still
	 * attempted.
	 */
	public void setupKinesis() {
		mExecutionPool.submit(new Runnable() {
			@Override
			public void run() {
				String kinesisDirPath = mAppInfo.getCacheDir() + "/ttpsdk/" + "kinesis" + "/";
				File kinesisDir = new File(kinesisDirPath);
				if(!kinesisDir.exists()){
					if(!kinesisDir.mkdirs()){
						Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session.");
					}
				}

				BasicSessionCredentials awsCredentials = new BasicSessionCredentials(mEncodedKey, mSecret, mToken);
				StaticCredentialsProvider ttAwsProvider = new StaticCredentialsProvider(awsCredentials);
				try {
					mTTKinesisRecorder = new TTKinesisRecorder(ttAwsProvider, mRegion, mStream, mAppInfo);
					// Clearing the wait flag before determineStorageMode lets storage mode end now
					// that a recorder exists.
					mWaitForKinesisSetup = false;
					determineStorageMode();
				} catch (AmazonServiceException ase) {
					Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + ase.getMessage());
					logException("setup kinesis failed", ase);
				} catch (Exception e) {
					Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
					logException("setup kinesis failed", e);
				}
			}
		});
	}
	/**
	 * Does nothing while a timer exists. The TimerTask runs on the Timer's own thread and passes
	 * the work to the executor, so submissions are serialised with saves. An interval of 60 gives
	 * a period of 60,000 ms.
	 */
	public void scheduleKinesis() {
		if (mTimer == null) {
			mTimer = new Timer();
			TimerTask sendRecords = new TimerTask() {
				@Override
				public void run() {
					mExecutionPool.submit(new Runnable() {
						@Override
						public void run() {
							submitKinesisRecords();
						}
					});
				}
			};
			try {
				mTimer.schedule(sendRecords, 0, mInterval * 1000);
			} catch (Exception e) {
				Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
				logException("schedule timer", e);
			}
		}
	}

	/**
	 * Random UUID string, used both as the session id and as each record's uniqueIndex.
	 */
	public String generateSessionId() {
		return UUID.randomUUID().toString();
	}

	@Override
	protected JSONObject agentModifyParams(String event, JSONObject params) {
		if (params == null || !params.has(TT_ANALYTICS_USER_ID)) {
			try {
				JSONObject event_obj = new JSONObject();
				event_obj.put(TT_ANALYTICS_USER_ID, "NA");

				if (mTTID != null)
					event_obj.put(TT_ANALYTICS_TTID, mTTID);
				// Before the first onResume the session fields are JSON null; saveKinesisLog fills
				// them when it sends the event.
				if (mOnResumeCalled) {
					event_obj.put(TT_ANALYTICS_SESSION_ID, mSessionId);
					event_obj.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
				} else {
					event_obj.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
					event_obj.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
				}

				DateTimeFormatter df = DateTimeFormat.forPattern(TIMESTAMP_FORMAT).withLocale(
						Locale.US);
				String timeStamp = new DateTime().toString(df);

				event_obj.put(TT_ANALYTICS_EVENT_NAME, event);
				event_obj.put(TT_ANALYTICS_TIME, timeStamp);
				if (params != null)
					event_obj.put(TT_ANALYTICS_PARAMS, params);
				event_obj.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
				event_obj.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
				event_obj.put(TT_ANALYTICS_STORE, mStore);
				event_obj.put(TT_ANALYTICS_LOG_EVENT_IN_BACKROUND, mStorageManager.isInBackground());
		        // Game and session times are truncated to whole seconds: 12,345 ms becomes 12.
		        event_obj.put("timeSinceInstall", (int)(getPsdkTimeManager().getTotalGameTime()/1000.0f));
		        event_obj.put("timeInSession", (int)(getPsdkTimeManager().getTotalSessionTime()/1000.0f));
				// Locked on this, the same monitor as the synchronized logEvent. The
				// post-increment records the old value: a counter at 5 puts 5 in the event and
				// persists 6.
				synchronized (this) {
					event_obj.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
					LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
					localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
				}
				params = event_obj;
			} catch (JSONException e) {
				Log.e(getName(), "internal error when modifying params. exception - " + e.getMessage());
				logException("agentModifyParams", e);
				params = null;
			}
		}
		return params;
	}

	/**
	 * A timed event's start is sent as any other; its start time is kept for endTimedEvent.
	 */
	@Override
	public synchronized void logEvent(String event, JSONObject params, boolean isTimed, boolean isInternal) {
		if (isTimed)
			mLocalStorage.setLong(TT_ANALYTICS_START_TIME + event, new DateTime().getMillis());
		super.logEvent(event, params, isTimed, isInternal);
	}

	/**
	 * Sends the event under its name with the end params and eventDuration, the milliseconds since
	 * its start. An end without a start sends nothing.
	 */
	@Override
	public void endTimedEvent(String event, JSONObject params) {
		long startTime = mLocalStorage.getLong(TT_ANALYTICS_START_TIME + event, -1);
		if (startTime < 0) {
			Log.e(TAG, "endTimedEvent: " + event + " was not started as a timed event.");
			return;
		}
		mLocalStorage.delete(TT_ANALYTICS_START_TIME + event);
		try {
			JSONObject endParams = new JSONObject(params.toString());
			endParams.put(TT_ANALYTICS_EVENT_DURATION, new DateTime().getMillis() - startTime);
			logEvent(event, endParams, false, false);
		} catch (JSONException e) {
			logException("endTimedEvent", e);
		}
	}

	/**
	 * Returns false when the agent isn't yet able to send (no id, no recorder, or setup pending);
	 * a null envelope still yields true.
	 */
	@Override
	protected boolean agentLogEvent(final String event, JSONObject params) {
		return saveKinesisLog(params);
	}

	@Override
	protected void agentValidateParams(String event, JSONObject params) {

	}

	/**
	 * Queued on the executor, so it runs after every save that was already queued.
	 */
	@Override
	protected void flushIsDone() {
		mExecutionPool.submit(new Runnable() {
			@Override
			public void run() {
				submitKinesisRecords();
			}
		});
	}

	/**
	 * The timer is cancelled first so no timed submission follows. The queued task logs an
	 * internal onStop event, submits what the recorder holds, and then sets the wait flag, which
	 * puts the agent back into storage mode until onResume or setup clears it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mEnabled) {
			cancelTimer();
			mExecutionPool.submit(new Runnable() {
				@Override
				public void run() {
					logEvent("onStop", null, false, true);
					submitKinesisRecords();
					mWaitForKinesisSetup = true;
					determineStorageMode();
				}
			});
		}
	}

	/**
	 * Builds at most one sessionStart per session number, with device, version, experiment and
	 * profile data. If saveKinesisLog can't take it yet, the event goes straight to the storage
	 * manager under the sessionStart type.
	 */
	public void startNewSession() {
		try {
			if (mSessionStartSentNum != mAppLifeCycleMgr.getSessionNumber()) {
				mSessionStartSentNum = mAppLifeCycleMgr.getSessionNumber();
				DateTimeFormatter df = DateTimeFormat.forPattern(TIMESTAMP_FORMAT).withLocale(Locale.US);
				String timeStamp = new DateTime().toString(df);
				JSONObject event_obj = new JSONObject();
				event_obj.put(TT_ANALYTICS_USER_ID, "NA");

				if (mTTID != null)
					event_obj.put(TT_ANALYTICS_TTID, mTTID);

				String appVersion = mAppInfo.getAppVer();
				if (appVersion == null || appVersion.isEmpty())
					appVersion = "NA";

				if (mOnResumeCalled) {
					event_obj.put(TT_ANALYTICS_SESSION_ID, mSessionId);
					event_obj.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
				} else {
					event_obj.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
					event_obj.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
				}
				event_obj.put(TT_ANALYTICS_EXPERIMENT_GROUP, mExperimentGroup != null ? mExperimentGroup : "NA");
				event_obj.put(TT_ANALYTICS_EXPERIMENT_NAME, mExperimentName != null ? mExperimentName : "NA");
				event_obj.put(TT_ANALYTICS_PROFILE_ID, mProfileId != null ? mProfileId : "NA");
				event_obj.put(TT_ANALYTICS_PROFILE_NAME, mProfileName != null ? mProfileName : "NA");
				event_obj.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
				event_obj.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
				event_obj.put(TT_ANALYTICS_APP_VERSION, appVersion);
				event_obj.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
				event_obj.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
				event_obj.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
				event_obj.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
				event_obj.put(TT_ANALYTICS_PSDK_VERSION, ServiceManager.PSDK_VERSION_VALUE);
				event_obj.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
				event_obj.put(TT_ANALYTICS_STORE, mStore);
				// Short time zone name, always the non-daylight variant because the first argument
				// is false.
				event_obj.put(TT_ANALYTICS_DEVICE_TIME_ZONE, TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
				event_obj.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
				event_obj.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
				event_obj.put(TT_ANALYTICS_TIME, timeStamp);
				event_obj.put(TT_ANALYTICS_EVENT_NAME, TT_ANALYTICS_TYPE_SS);
				synchronized(this) {
					event_obj.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
					LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
					localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
				}
				// A false result means the agent is not ready, so the event is kept by the storage
				// manager rather than lost.
				if (!saveKinesisLog(event_obj)) {
					mStorageManager.storeEvent(getName(), TT_ANALYTICS_TYPE_SS, event_obj);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
			logException("startNewSession", e);
		}
	}
	/**
	 * Checks run in order: no network gives "none"; otherwise wifi wins over mobile, and any other
	 * connected transport gives "unknown".
	 */
	public String getConnectionType() {
		if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
			return "none";
		} else if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
			return "wifi";
		} else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
			return "mobile";
		} else {
			return "unknown";
		}
	}

	/**
	 * Tries the region's public name (such as "us-east-1"), then the enum constant name (such as
	 * "US_EAST_1"), and otherwise keeps US_WEST_1. When the second form matches, the first failure
	 * is still reported through logException.
	 */
	public Regions getValidRegion(String region_name) {
		Regions retVal = Regions.US_WEST_1;
		try {
			retVal = Regions.fromName(region_name);
		} catch (Exception e) {
			try {
				retVal = Regions.valueOf(region_name);
				logException("getValidRegion - " + region_name, e);
			} catch (Exception ex) {
				logException("getValidRegion - " + region_name, ex);
			}
		}
		return retVal;
	}

	/**
	 * Returns true once the save is queued, not after it completes, and also for a null object,
	 * which is only logged. The readiness check happens on the caller's thread; the enrichment and
	 * save happen later on the executor.
	 */
	public boolean saveKinesisLog(final JSONObject jsonObject) {
		boolean retVal = true;
		if (jsonObject == null) {
			Log.e(TAG, "internal error: event was not created correctly.");
			return retVal;
		}
		if (mTTID != null && mTTKinesisRecorder != null && !mWaitForKinesisSetup) {
			mExecutionPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// Geo code is only refreshed when the event already carries a non-null
						// one, so envelopes built by agentModifyParams stay without it.
						if (!jsonObject.isNull(TT_ANALYTICS_GEO_CODE)) {
							jsonObject.put(TT_ANALYTICS_GEO_CODE, mGeoCode != null ? mGeoCode : TT_ANALYTICS_UNKNOWN_VAL);
						}
						if (jsonObject.isNull(TT_ANALYTICS_USER_ID)) {
							jsonObject.put(TT_ANALYTICS_USER_ID, "NA");
						}
						if (jsonObject.isNull(TT_ANALYTICS_TTID)) {
							jsonObject.put(TT_ANALYTICS_TTID, mTTID);
						}
						if (jsonObject.isNull(TT_ANALYTICS_SESSION_ID)) {
							try {
								jsonObject.put(TT_ANALYTICS_SESSION_ID, mSessionId);
							} catch (JSONException e) {
								Log.e(TAG, "failed to add sessionid to event. Exception - " + e.getMessage());
								logException("saveKinesisLog", e);
							}
						}
						// A "NA" experiment or profile placeholder is replaced with the value held
						// at send time; fields that are absent stay absent.
						if (!jsonObject.isNull(TT_ANALYTICS_EXPERIMENT_GROUP) && jsonObject.getString(TT_ANALYTICS_EXPERIMENT_GROUP).equals("NA")) {
							jsonObject.put(TT_ANALYTICS_EXPERIMENT_GROUP, mExperimentGroup);
						}
						if (!jsonObject.isNull(TT_ANALYTICS_EXPERIMENT_NAME) && jsonObject.getString(TT_ANALYTICS_EXPERIMENT_NAME).equals("NA")) {
							jsonObject.put(TT_ANALYTICS_EXPERIMENT_NAME, mExperimentName);
						}

						if (!jsonObject.isNull(TT_ANALYTICS_PROFILE_ID) && jsonObject.getString(TT_ANALYTICS_PROFILE_ID).equals("NA")) {
							jsonObject.put(TT_ANALYTICS_PROFILE_ID, mProfileId);
						}
						if (!jsonObject.isNull(TT_ANALYTICS_PROFILE_NAME) && jsonObject.getString(TT_ANALYTICS_PROFILE_NAME).equals("NA")) {
							jsonObject.put(TT_ANALYTICS_PROFILE_NAME, mProfileName);
						}


					if (jsonObject.isNull(TT_ANALYTICS_SESSION_INDEX)) {
						try {
							jsonObject.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (jsonObject.isNull(TT_ANALYTICS_UNIQUE_INDEX)) {
						jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX, generateSessionId());
					}
					// The counter is assigned once per object, so a record that is saved again
					// keeps its first number. Only executor tasks reach this code, so updates
					// happen one at a time.
					if (jsonObject.isNull(TT_ANALYTICS_SENT_EVENT_COUNTER)) {
						jsonObject.put(TT_ANALYTICS_SENT_EVENT_COUNTER, mSentEventCounter++);
						LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
						localStorage.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
					}


						Log.v(getName(), "sent event - " + jsonObject.toString());
						mTTKinesisRecorder.saveRecord(jsonObject);
					} catch (AmazonServiceException ase) {
						Log.e(TAG, "failed to save records to kinesis. Exception - " + ase.getMessage());
						logException("saveKinesisLog", ase);
					} catch (Exception e) {
						Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
						logException("saveKinesisLog", e);
					}
				}
			});
		} else { // no TTAnalyticsID, no kinesis recorder, or kinesis setup still pending
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Does nothing before a recorder exists. It is called on the executor from the timer,
	 * flushIsDone and onStop, and exceptions are logged and reported instead of being thrown.
	 */
	public void submitKinesisRecords() {
		if (mTTKinesisRecorder != null) {
			Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
			try {
				mTTKinesisRecorder.submitAllRecords();
			} catch (com.amazonaws.AmazonServiceException ase) {
				Log.e(TAG, "AmazonServiceException::submitKinesisRecords failed to submit records to kinesis. Exception - " + ase.getMessage());
				logException("submitKinesisRecords Amazon kinesis Error", ase);
			} catch (Exception e) {
				Log.e(TAG, "Exception::submitKinesisRecords failed to submit records to kinesis. Exception - " + e.getMessage());
				logException("submitKinesisRecords Amazon kinesis Error", e);
			}
		}
	}

	@Override
	protected void onAgentDisabled() {
		Log.v(TAG, "agent disabled.");
		cancelTimer();
	}

	/**
	 * The set is copied before the async step so the caller may change its own set afterwards.
	 * Each event goes through saveKinesisLog's readiness check again.
	 */
	protected void reSubmitKinesisRecords(Set<JSONObject> events) {
		Log.v(TAG, "DEBUG reSubmitKinesisLog num of events - " + events.size());
		final Set<JSONObject> eventsCopy = new HashSet<JSONObject>(events);
		mExecutionPool.submit(new Runnable() {
			@Override
			public void run() {
				for (JSONObject event : eventsCopy) {
					saveKinesisLog(event);
				}
			}
		});
	}

	/**
	 * Storage mode holds when anything needed for sending is missing, or when the key expires
	 * within one interval. With a 60 s interval and expiration 30 s away, 30,000 < 60,000, so
	 * events are stored.
	 */
	protected void determineStorageMode() {
		if (mTTKinesisRecorder == null || mTTID == null || mWaitForKinesisSetup || (mExpiration < new DateTime().getMillis() + mInterval * 1000)) {
			mStoreEventsMode = true;
		} else {
			endStoredMode();
		}
		Log.v(TAG, "DEBUG storage mode determined - mStoreEventsMode = " + mStoreEventsMode);
	}

	/**
	 * A null user id leaves the previous mTTID and storage mode as they were.
	 */
	public void updateTTID() {
		String id = ServiceManager.instance().getUserData().getUserId();
		if (id != null) {
			mTTID = id;
			determineStorageMode();
		}
	}
	@Override
	public void onResume(final AppLifeCycleResumeState resumeState, Object caller) {
		this.mOnResumeCalled = true;
		mExecutionPool.submit(new Runnable() {
			@Override
			public void run() {
				if (mTimer == null) {
					scheduleKinesis();
				}
				// A new session or an app restart gets a fresh id and a sessionStart. Any other
				// resume only clears the wait flag that onStop set.
				if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
					mSessionId = generateSessionId();
					startNewSession();
				} else {
					mWaitForKinesisSetup = false;
				}
				// Makes sure an id exists even when the first resume was not a new session.
				if (mSessionId == null || mSessionId.isEmpty()) {
					mSessionId = generateSessionId();
				}
				determineStorageMode();
			}
		});
	}

	@Override
	protected PSDKTimeManager getPsdkTimeManager() {
		return ServiceManager.instance().getPsdkTimeManager();
	}

    protected String getLocaleLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    @Override
	public String getName() {
		return TTAnalyticsAgent.TAG;
	}

    /**
     * Reports the failure as an internal "Exception::" + where event through the normal logEvent
     * path; exceptions without a message are not reported.
     */
    protected void logException(String where, Exception e) {
        if (e != null && e.getMessage() != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("error", e.getMessage());
                logEvent("Exception::"+where, params, false, true);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
