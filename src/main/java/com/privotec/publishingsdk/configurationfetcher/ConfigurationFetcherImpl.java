/*
 * Fetches a remote key/value configuration for the app, normally on each new session or app
 * restart, keeps a copy on disk, and serves its values to the rest of the SDK as strings or parsed
 * maps. Lifecycle callbacks and a network broadcast receiver start loadConfiguration on a
 * background thread. It posts device, user and experiment data to the server, while a timer makes
 * sure registered delegates hear a result even if the download is slow. A successful response is
 * written to a cache file after a delay and, if it arrived before the timeout, replaces the
 * in-memory configuration; otherwise the file from an earlier run is read back. Delegates are told
 * once per load, and a stored SDK version decides whether an old cache file is discarded after an
 * upgrade.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the lifecycle manager in the constructor. As the Language target, the
 * value given to setLanguage is only sent with the next server request; it does not trigger a
 * fetch.
 */
public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements ConfigurationFetcher, Language {

    private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();

    /**
     * Read from the fetcher config as a float number of seconds, then converted to milliseconds in
     * loadConfiguration.
     */
    private static final String CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD = "remoteConfigDownloadTimeOut";

    /**
     * Stored under the app cache directory in a "ttpsdk" subfolder; both the writer and the reader
     * build the same path from this name.
     */
    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    private static final String CONFIG_LOG_LEVEL = "logLevel";
    private static final String CONFIG_GLOBAL = "global";

    private static final String CONFIG_KEY_BUCKET = "bucket";

    private static final String CONFIG_KEY_CONFIG_PATH = "configPath";
    private static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";

    private static final String CONFIG_PROFILE_NAME = "profileName";
    private static final String CONFIG_PROFILE_ID = "profileId";

    /**
     * Used when the fetcher config has no serverDomain or an empty one. No scheme is added, so the
     * URL starts with this host.
     */
    private static final String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";

    /**
     * Fetcher settings passed in by the caller; may be null, in which case bucket, configPath and
     * serverDomain are not read and the download timeout stays at its 4-second default.
     */
    private final Map<String, Object> mConfigurationFetcherConfig;

    /**
     * Set true at the start of each load and cleared by the first notifyOnConfigurationFetched
     * call. This keeps the timer and the download from both notifying delegates for the same load.
     */
    private boolean mNotifyDelegates;
    /**
     * Becomes true when the wait timer fires before the download finishes. A late response is then
     * saved to disk but not swapped into mConfiguration.
     */
    private boolean mTimeoutElapsed;

    private String mLanguage;
    private String mStore;

    private PublishingSDKAppInfo mAppInfo;

    /**
     * True between onPaused and the next onResume; the connectivity receiver does not replay a
     * pending update while this is set.
     */
    private boolean mInBG;
    /**
     * Guard so that only one loadConfiguration runs at a time, even when both the ad-id callback
     * and onResume start threads.
     */
    private boolean mInProgress;

    /**
     * Current flat configuration: each top-level JSON key maps to its value as a string, with
     * nested objects kept as JSON text. Null when no cache file could be read and no download has
     * succeeded.
     */
    private HashMap<String, String> mConfiguration;
    /**
     * Comma-separated list built by addConfigurationType and sent as the "type" request parameter;
     * starts empty.
     */
    private String mConfigurationType;

    /**
     * Last known network state, updated by the broadcast receiver. When false, loadConfiguration
     * skips the download and the timer fires after 100 ms.
     */
    private boolean mConnectivity;

    private final List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;

    /**
     * True only when the latest loadServerConfiguration call returned true.
     * notifyOnConfigurationFetched relies on it to decide whether to fall back to the cached file.
     */
    private boolean mRemoteLoad;

    private String mGameEngine;
    private String mOrientation;

    private String mSdkVersion;
    /**
     * Cache of dictionaries parsed from mConfiguration strings by getDictionary. It is a
     * concurrent map because loads run on background threads; it is cleared before a new
     * configuration is saved.
     */
    private Map<String, Map<String, Object>> mDictionaries;

    /**
     * Bundled configuration used by lookForPlacments when the remote configuration has no entry
     * for a service.
     */
    private JSONObject mLocalConfig;

    /**
     * Advertising id details, set either by the synchronous return of getAdvertisingIdInfo or by
     * its update callback. Read when choosing which identifiers to send.
     */
    private AdvertisingIdClient.AdInfo mAdInfo;

    /**
     * Wait timer for the current load; cancelled and nulled once delegates have been notified.
     */
    private Timer mTimer;

    private PublishingSDKFileUtils mFileUtils;

    /**
     * Resume state (new session or app restart) whose fetch has not succeeded yet. It is cleared
     * on a successful remote load, and the connectivity receiver replays it when the network comes
     * back.
     */
    private AppLifeCycleResumeState mPendingUpdate;

    private static final String DEFAULT_SDK_VERSION = ServiceManager.PSDK_VERSION_VALUE;

    /**
     * LocalStorage key that holds the SDK version of the last run; checkIfUpdateTo41000 compares
     * it with the current version.
     */
    private static final String DEFAULT_VERSION_KEY = "PSDKVersionOfLastRun";

    private ConfigurationDelegate mDelegate;

    /**
     * The order below matters: mAppInfo and mFileUtils must be set before initConnectivityManager
     * and loadPreviousConfiguration use them. Loading the cached file at the end means getString
     * can answer from an earlier run before any fetch completes.
     */
    public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr, String language, String store, Map<String, Object> config,
                                    String sdkVersion, String gameEngine, String orientation, ConfigurationDelegate delegate, JSONObject localConfig) {
        mLocalConfig = localConfig;
        mInBG = false;
        mInProgress = false;
        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;
        // Initial state only; later changes arrive through the receiver registered in
        // initConnectivityManager.
        mConnectivity = Utils.isNetworkAvailable(mAppInfo.getActivity());
        mConfigurationType = "";
        mConfigurationFetcherConfig = config;
        mFileUtils = new PublishingSDKFileUtils();
        mConfigurationFetcherDelegates = new ArrayList<>();
        mDictionaries = new ConcurrentHashMap<>();
        mRemoteLoad = false;
        mDelegate = delegate;
        appLifeCycleMgr.register(this);
        initConnectivityManager();
        mConfiguration = loadPreviousConfiguration();

        Log.d(TAG, "PSDK FULL VERSION 4.10.0.0.11");
    }

    /**
     * Registers a receiver for connectivity changes on the activity. When the network returns and
     * a fetch is still pending while the app is in the foreground, it replays onResume with the
     * pending state on a new thread.
     */
    private void initConnectivityManager() {
        BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                    mConnectivity = true;

                    if(mPendingUpdate != null && !mInBG) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The Runnable is passed as a non-null caller. mPendingUpdate only
                                // ever holds a new-session or restart state, so this takes the
                                // fetch branch of onResume rather than the delegate-notification
                                // branch.
                                onResume(mPendingUpdate, this);
                                // Cleared once onResume returns, which is before the load it
                                // started on another thread has finished.
                                mPendingUpdate = null;
                            }
                        }).start();
                    }
                }
                else {
                    mConnectivity = false;
                }

            }
        };

        mAppInfo.getActivity().registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Appends types with a comma; for example, adding "ads" and then "iap" gives "ads,iap".
     */
    @Override
    public void addConfigurationType(String configurationType) {
        if(mConfigurationType.isEmpty()) {
            mConfigurationType = configurationType;
        }
        else {
            mConfigurationType = mConfigurationType + "," + configurationType;
        }
    }

    @Override
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
        mConfigurationFetcherDelegates.add(delegate);
    }

    @Override
    public void setLanguage(String language) {
        mLanguage = language;
    }

    @Override
    public String getString(String key) {
        String result = null;
        if(mConfiguration != null) {
            result = mConfiguration.get(key);
        }

        return result;
    }

    @Override
    public Map<String, Object> getDictionary(String key) {
        Map<String, Object> result = null;
        // With no configuration loaded this returns null, even if a dictionary was cached earlier.
        if(mConfiguration != null) {
            result = mDictionaries.get(key);
            if(result == null) {
                String strDic = mConfiguration.get(key);
                if(strDic != null) {
                    JSONObject json = null;

                    try {
                        json = new JSONObject(strDic);
                        if (json != null) {
                            // save the dictionary to the dictionaries map
                            result = new HashMap<String, Object>();
                            Iterator<String> keyIt = json.keys();
                            while (keyIt.hasNext()) {
                                String keyStr = keyIt.next();
                                Object keyObj = json.get(keyStr);
                                result.put(keyStr, keyObj);
                            }

                            mDictionaries.put(key, result);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Posts the request to the server and parses the reply into newConfiguration. It returns false
     * on a failed post or unparsable reply. Otherwise it saves the result and returns true. The
     * one exception is a reply that arrives after the timeout and carries a different experiment
     * id: it returns true without saving.
     */
    private boolean loadServerConfiguration(HashMap<String, String> newConfiguration) {
        // Built even when the config is null, but it is only queried inside the null check below.
        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null, null);

        String bundleId = mAppInfo.getAppId();
        String configPath = null, bucket = null, serverDomain = null;

        if(mConfigurationFetcherConfig != null) {
            bucket = helper.getString(CONFIG_KEY_BUCKET);
            configPath = helper.getString(CONFIG_KEY_CONFIG_PATH);
            serverDomain = helper.getString(CONFIG_KEY_SERVER_DOMAIN);
        }

        if(serverDomain == null || serverDomain.isEmpty()) {
            serverDomain = DEFAULT_SERVER_DOMAIN;
        }

        String connectionType = getConnectionType();

        JSONObject parameters = new JSONObject();

        HttpConnector connector = new HttpConnector();
        StringBuilder configurationFetcherUrl = new StringBuilder();

        // Path is domain + "/remote-config/v4/" + store + "/" + app id; spaces are encoded later
        // by replaceAll.
        configurationFetcherUrl.append(serverDomain).append("/remote-config/v4/").append(mStore).append("/").append(bundleId);

        try {
            parameters.put("language", mLanguage);
            parameters.put("type", mConfigurationType);
            parameters.put("psdkVersion", DEFAULT_SDK_VERSION);
            parameters.put("sdkVersion", mSdkVersion);
            parameters.put("manufacturer", Build.MANUFACTURER);
            parameters.put("deviceModel", Build.MODEL);
            parameters.put("os", "Android");
            parameters.put("osVersion", Build.VERSION.RELEASE);
            parameters.put("orientation", mOrientation);
            parameters.put("connectionType", connectionType);
            // Fetched through the ServiceManager singleton rather than the manager passed to the
            // constructor.
            parameters.put("sessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());

            if (configPath != null && !configPath.isEmpty()) {
                parameters.put("configPath", configPath);
            }

            if (bucket != null && !bucket.isEmpty()) {
                parameters.put("bucket", bucket);
            }

            if (mGameEngine != null && !mGameEngine.isEmpty()) {
                parameters.put("gameEngine", mGameEngine);
            }

            String experimentId = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getId();
            String experimentGroup = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
            String userId = ServiceManager.instance().getUserData().getUserId();
            if (userId != null) {
                // Identifier rules: an anonymous user without limited ad tracking sends only the
                // ad id (when known). Any other non-null user id, including "anonymous" with
                // tracking limited, sends userId plus idfa "anonymous" when tracking is limited,
                // or "cleared" otherwise.
                if (userId.equals("anonymous") && (mAdInfo == null || !mAdInfo.isLimitAdTrackingEnabled())) {
                    if (mAdInfo != null && mAdInfo.getId() != null) {
                        parameters.put("idfa", mAdInfo.getId());
                    }
                } else {
                    // user id exist, now check if we need to change idfa value or no
                    parameters.put("userId", userId);
                    if (mAdInfo != null && mAdInfo.isLimitAdTrackingEnabled()) {
                        parameters.put("idfa", "anonymous");
                    } else {
                        parameters.put("idfa", "cleared");
                    }
                }
            } else {
                // No user id: the ad id is sent whenever one is known, whatever the tracking-limit
                // setting.
                if (mAdInfo != null && mAdInfo.getId() != null) {
                    parameters.put("idfa", mAdInfo.getId());
                }
            }

            if (experimentId != null) {
                parameters.put("experimentId", experimentId);
            }

            if (experimentGroup != null) {
                parameters.put("experimentGroup", experimentGroup);
            }

            int age = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAge();
            // An age of -1 or below means unknown, so it is not sent.
            if (age > -1) {
                parameters.put("age", age);
            }

            try {
                PackageInfo packageInfo = mAppInfo.getActivity().getPackageManager().getPackageInfo(mAppInfo.getActivity().getPackageName(), 0);
                String appVersion = packageInfo.versionName;
                if (appVersion != null) {
                    parameters.put("appVersion", appVersion);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "could not parse app version, it will not be send through configuration fetcher. Exception - " + e.getMessage());
            }

            GlobalData.AudienceMode audienceMode = ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();

            //mixed children and mixed non children are sent as mixed unknown
            if (audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_NON_CHILDREN) {
                audienceMode = GlobalData.AudienceMode.MIXED_UNKNOWN;
            }

            parameters.put("audienceMode", audienceMode);

            // Only spaces are encoded; for example, store "play store" becomes "play%20store" in
            // the path.
            replaceAll(configurationFetcherUrl, " ", "%20");

            String logUrl = configurationFetcherUrl.toString();
            // The URL is logged only when the SDK is not working in HTTPS mode.
            if(!((GlobalData)ServiceManager.instance().getGlobalData()).doesWorkWithHttps()) {
                Log.d(TAG, "loadServerConfiguration url: " + logUrl);
            }
            String configData = connector.postData(configurationFetcherUrl.toString(), parameters.toString(), null, true);
            if(configData == null) {
                Log.e(TAG, "loadServerConfiguration failed to download configuration from server, url: %s" + configurationFetcherUrl.toString());
                return false;
            }

            if(jsonToDictionary(configData, newConfiguration) == false) {
                return false;
            }

            // The timeout has already elapsed, so delegates were told about the older
            // configuration. A reply that moves the device into a different experiment is
            // therefore dropped rather than cached: an absent old id with a new id, or two
            // different ids, count as a change.
            if(mTimeoutElapsed) {
                try {
                    JSONObject originalJsonObj = new JSONObject(configData);
                    ConfigurationFetcherHelper newConfigHelper = new ConfigurationFetcherHelper(originalJsonObj, null, null);
                    ConfigurationFetcherHelper innerJsonHelper = newConfigHelper.getHelper("experiment");
                    if(innerJsonHelper != null) {
                        String newExperimentId = innerJsonHelper.getString("id");
                        if((experimentId == null && newExperimentId != null) ||
                                (experimentId != null && newExperimentId != null && experimentId.equals(newExperimentId) == false)) {
                            ServiceManager.instance().getAnalytics().logEvent(2L, "remote configuration ignored", null, false, true);
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parsed dictionaries belong to the old configuration, so they are cleared before the new
        // one is saved. mConfiguration itself is swapped by the caller.
        mDictionaries.clear();
        saveConfiguration(newConfiguration);

        return true;
    }

    /**
     * Returns one of "none", "wifi", "mobile" or "unknown", checked in that order; the value is
     * used both as a request parameter and in analytics.
     */
    private String getConnectionType() {
        String connectionType = "none";
        if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            connectionType = "none";
        }
        else {
            if(Utils.isConnectedWifi(mAppInfo.getActivity())) {
                connectionType = "wifi";
            }
            else if(Utils.isConnectedMobile(mAppInfo.getActivity())) {
                connectionType = "mobile";
            }
            else {
                connectionType = "unknown";
            }
        }
        return connectionType;
    }

    /**
     * Replaces every occurrence in place. The index moves past each inserted text so that a
     * replacement containing the search text is not matched again.
     */
    private static void replaceAll(StringBuilder builder, String from, String to)
    {
        int index = builder.indexOf(from);
        while (index != -1)
        {
            builder.replace(index, index + from.length(), to);
            index += to.length();
            index = builder.indexOf(from, index);
        }
    }

    /**
     * Writes the configuration on a new Timer thread after a 5-second delay: it creates the
     * directory, removes the old file, then writes the JSON. A failed write is only logged, so the
     * in-memory configuration can be newer than the file.
     */
    private void saveConfiguration(HashMap<String, String> newConfiguration) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String configDir = mAppInfo.getCacheDir() + "/ttpsdk";
                mFileUtils.makeDir(configDir);
                String configFilePath = configDir + "/" + CONFIGURATION_FILE_NAME;

                mFileUtils.removeFile(configFilePath);

                String value = dictionaryToJson(newConfiguration);
                if(mFileUtils.saveStringToFile(configFilePath, value) == false) {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                }
            }
        }, 5000);

    }

    /**
     * Rebuilds a flat JSON object whose values are all strings. Nested objects are therefore
     * stored as JSON text, which is the same shape jsonToDictionary produces.
     */
    private String dictionaryToJson(Map<String, String> dic) {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, String> entry : dic.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
            }
        }

        return json.toString();
    }

    /**
     * Copies each top-level key into the map as a string; for example, {"a":1,"b":{"c":2}} gives a
     * -> "1" and b -> "{\"c\":2}". It returns false for unparsable text. If a value cannot be read
     * as a string, it returns false and leaves the keys copied so far in the map.
     */
    private boolean jsonToDictionary(String jsonStr, Map<String, String> newConfiguration) {
        boolean result = false;
        JSONObject json = createJsonObject(jsonStr);
        if(json != null) {
            Iterator<String> keys = json.keys();
            try {
                while ((keys != null) && (keys.hasNext())) {
                    String key = keys.next();
                    String value;
                    try {
                        value = json.getString(key);
                        newConfiguration.put(key, value);
                    } catch (JSONException e) {
                        Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                        return result;
                    }
                }
                result = true;
            }catch (NoSuchElementException e){
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    private JSONObject createJsonObject(String configJson) {
        JSONObject j;
        try {
            j = new JSONObject(configJson);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
            j = null;
        }

        return j;
    }

    /**
     * Returns the cached configuration, or null when there is no file, the file is empty or
     * unparsable, or the SDK was upgraded since the last run. In that last case the file is
     * deleted so stale keys are not used.
     */
    private HashMap<String, String> loadPreviousConfiguration() {
        HashMap<String, String> newConfiguration = null;

        String configDir = mAppInfo.getCacheDir() + "/ttpsdk";
        String configFilePath = configDir + "/" + CONFIGURATION_FILE_NAME;

        if(mFileUtils.isFileExist(configFilePath) == false) {
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + configFilePath);
            // With no cache file, the current version is recorded so a later run can tell whether
            // it was upgraded.
            new LocalStorage(mAppInfo.getActivity()).setString(DEFAULT_VERSION_KEY, DEFAULT_SDK_VERSION);
            return newConfiguration;
        }

        // Also stores the current version as the last-run version, so the file is discarded only
        // on the first run after the version changes.
        if (checkIfUpdateTo41000()){
            mFileUtils.removeFile(configFilePath);
            Log.d(TAG, "deleting old remote configuration file " + configFilePath);
            return newConfiguration;
        }

        Log.d(TAG, "not an update to " + DEFAULT_SDK_VERSION);

        String data = mFileUtils.getStringFromFile(configFilePath);
        if(data == null || data.isEmpty()) {
            Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + configFilePath);
            return newConfiguration;
        }

        newConfiguration = new HashMap<>();
        if(jsonToDictionary(data, newConfiguration) == false) {
            newConfiguration = null;
            Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + configFilePath);
        }

        return newConfiguration;
    }

    /**
     * Takes the elapsed download time in whole seconds and passes it to Utils.roundTo with the
     * bucket list 1, 2, 3, 4, 5, 10, 15 before logging it with connection and device details.
     */
    private void sendAnalytics(long time) {
        String timeToSent = Utils.roundTo((int)time,new int[]{1, 2, 3, 4, 5, 10, 15});
        String connection = getConnectionType();
        JSONObject params = new JSONObject();
        try {
            params.put("Time", timeToSent);
            params.put("Connection", connection);
            params.put("OS", Build.VERSION.RELEASE);
            params.put("Device model", Build.MODEL);

            if ((ServiceManager.instance() != null) && (ServiceManager.instance().getAnalytics() != null)) {
                ServiceManager.instance().getAnalytics().logEvent(3L, "ConfigurationFetcher time to report", params, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaused() {
        mInBG = true;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        // No fetch and no delegate callbacks happen at all while the audience mode is
        // mixed-unknown; mInBG also stays unchanged.
        if(((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            return;
        }

        mInBG = false;
        // A plain resume while offline with a fetch still pending waits for the connectivity
        // receiver to replay it.
        if(resumeState == AppLifeCycleResumeState.ALCRS_RESUME && getConnectionType().equals("none") && mPendingUpdate != null) {
            return;
        }

        // Fetches on a new session, on an app restart, or on a plain resume when an earlier
        // new-session or restart fetch has not succeeded yet. Other resumes only tell delegates
        // about connectivity, and only when a caller is given.
        if(resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
            resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP ||
            (resumeState == AppLifeCycleResumeState.ALCRS_RESUME  && mPendingUpdate != null && (mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION || mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP))) {
            // Keeps the first pending state, so a resume replaying a pending fetch does not
            // overwrite it with ALCRS_RESUME.
            if(mPendingUpdate == null) {
                mPendingUpdate = resumeState;
            }
            try {
                // The load can start from two places: the update callback, or the check below when
                // an ad id came back right away. If both start threads, mInProgress lets only one
                // load run at a time.
                mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                    @Override
                    public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                        mAdInfo = adInfo;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadConfiguration();
                            }
                        }).start();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mAdInfo != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadConfiguration();
                    }
                }).start();
            }
        }
        else if (caller != null) {
            for (ConfigurationFetcherDelegate cfd : mConfigurationFetcherDelegates) {
                cfd.onConnectivityChanged();
            }
        }
    }

    /**
     * Runs one fetch cycle. It logs a session-start event, starts the wait timer, and downloads
     * when connected. Delegates are then notified exactly once, either by the timer or here,
     * whichever comes first. The unsynchronized check is a quick exit; the check inside the lock
     * is the one that holds.
     */
    private void loadConfiguration() {
        if (mInProgress == true) {
            return;
        }

        synchronized (this) {
            if (mInProgress == true) {
                return;
            }

            mInProgress = true;
            // Re-arms the one-shot notification for this cycle.
            mNotifyDelegates = true;
            HashMap<String, String> newConfiguration = new HashMap<>();
            // Reset so a timer firing mid-download treats this cycle as not loaded and falls back
            // to the cached file.
            mRemoteLoad = false;

            String connection = getConnectionType();

            JSONObject params = new JSONObject();

            try {
                params.put("Online Connection Status", connection);

                // Formats the local time as weekday and hour; for example, a Monday at 14:05
                // becomes "Monday : 14".
                DateTimeFormatter df = DateTimeFormat.forPattern("EEEE : HH").withLocale(Locale.US);
                String localTime = new DateTime().toString(df);

                params.put("Local Time", localTime);

                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(3L, "PSDK On Session Start", params, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mTimeoutElapsed = false;
            long timeoutToWaitForDownload = 4000;
            if (mConfigurationFetcherConfig != null) {
                ConfigurationFetcherHelper h =  new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null, null);
                float timeout = h.getFloat(CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD, 4.0f);
                // Seconds to milliseconds; for example, a configured 2.5 gives 2500 ms, and the
                // default 4.0 gives 4000 ms.
                timeoutToWaitForDownload = (long) (1000 * timeout);
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mTimeoutElapsed = true;

                    notifyOnConfigurationFetched();
                }
            }, mConnectivity ? timeoutToWaitForDownload : 100);

            if (mConnectivity) {
                long startReportTime = new DateTime().getMillis() / 1000;
                mRemoteLoad = loadServerConfiguration(newConfiguration);
                sendAnalytics((new DateTime().getMillis() / 1000) - startReportTime);
                if (mRemoteLoad == true) {
                    mPendingUpdate = null;

                    if (mTimeoutElapsed == false) {
                        // After the timeout, delegates have already received the older
                        // configuration, so the new one stays only in the file saved for the next
                        // run.
                        mConfiguration = newConfiguration;
                    }
                    // Still called so that delegates are notified when the timer has not fired
                    // yet. If it already fired, this call only skips the delegates because
                    // mNotifyDelegates is false.
                    notifyOnConfigurationFetched();
                    sendProfileIDAnalytics();
                    updateLogLevel();
                    mInProgress = false;

                    return;
                }
            }

            // Reached when offline or when the download failed: mRemoteLoad is false, so the
            // notification reloads the cached file. mPendingUpdate stays set so the fetch can be
            // retried.
            notifyOnConfigurationFetched();
            sendProfileIDAnalytics();
            mInProgress = false;
        }
    }

    @Override
    public String[] getVunglePlacments() {

        JSONArray interstitialPlacements = lookForPlacments("interstitial", "interstitialsProviders", "admob");
        JSONArray rewardedPlacements = lookForPlacments("rewardedAds", "rvProviders", "admob-rv");

        return Utils.mergeJSONArrayToStringArray(interstitialPlacements, rewardedPlacements);
    }

    /**
     * Returns the "vungle" array from the attributes of the first provider entry whose name
     * matches adsMobServiceName, ignoring case. The remote configuration is tried first and the
     * bundled local config second; returns null if neither has one.
     */
    private JSONArray lookForPlacments(String serviceName, String providersArrayName, String adsMobServiceName){

        Map<String, Object> serviceConfig = getDictionary(serviceName);
        if(serviceConfig == null){
            try {

                // org.json throws when the key is absent, so a missing local entry ends up in the
                // catch below and leaves serviceConfig null.
                Object objectForServiceName = mLocalConfig.get(serviceName);
                if(objectForServiceName != null && objectForServiceName instanceof JSONObject){
                    JSONObject jsonObjectForServiceName = (JSONObject) objectForServiceName;
                    serviceConfig = Utils.jsonKeyValueToMap(jsonObjectForServiceName);
                }
            }
            catch (JSONException e){
                e.printStackTrace();
                Log.e(TAG, "failed to parse local config, exception: " + e.getMessage());
            }
        }

        if (serviceConfig != null){
            Object providersObj = serviceConfig.get(providersArrayName);
            if (providersObj != null && providersObj instanceof JSONArray){
                JSONArray providers = (JSONArray) providersObj;

                for (int i = 0; i < providers.length(); i++){
                    Object providerBlockObj;
                    try {
                        // A provider entry without a "provider" or "attributes" key throws here.
                        // The catch then moves on to the next entry instead of ending the search.
                        providerBlockObj = providers.get(i);

                        if (providerBlockObj != null && providerBlockObj instanceof JSONObject){

                            JSONObject providerBlock = (JSONObject)providerBlockObj;

                            String providerName = providerBlock.getString("provider");
                            if (providerName != null && providerName.equalsIgnoreCase(adsMobServiceName)) {

                                Object attributesObject = providerBlock.get("attributes");
                                if (attributesObject != null &&
                                        attributesObject instanceof JSONObject) {
                                    JSONObject attributes = (JSONObject) attributesObject;
                                    Object vungleObj = attributes.get("vungle");
                                    if (vungleObj != null && vungleObj instanceof JSONArray) {
                                        return (JSONArray) vungleObj;
                                    }
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Can run on the timer thread or the loading thread. Without a remote load it reloads the
     * cached file first, so delegates see either the fresh download or the last saved result.
     * Delegates get true if either exists. The flag check inside the lock lets only the first
     * caller per cycle notify and cancel the timer.
     */
    private void notifyOnConfigurationFetched() {
        if(mRemoteLoad == false) {
            mConfiguration = loadPreviousConfiguration();
        }

        synchronized (mConfigurationFetcherDelegates) {
            if(mNotifyDelegates) {
                mNotifyDelegates = false;
                for (ConfigurationFetcherDelegate cfd : mConfigurationFetcherDelegates) {
                    Log.d(TAG, "calling delegate " + cfd.getClass().toString());

                    cfd.onConfigurationFetched(mRemoteLoad || (mConfiguration != null));
                }
                if(mDelegate != null) {
                    mDelegate.onConfigurationLoaded();
                }
                if(mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
    }

    /**
     * Logs the profile id and name held in global data; null values are passed through to the JSON
     * object unchanged.
     */
    private void sendProfileIDAnalytics() {
        JSONObject params = new JSONObject();

        String profileId = ((GlobalData)ServiceManager.instance().getGlobalData()).getProfileId();
        String profileName = ((GlobalData)ServiceManager.instance().getGlobalData()).getProfileName();

        try {
            params.put(CONFIG_PROFILE_ID, profileId);
            params.put(CONFIG_PROFILE_NAME, profileName);

            if (ServiceManager.instance().getAnalytics() != null) {
                ServiceManager.instance().getAnalytics().logEvent(3L, "Profile Data", params, false, true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an integer "logLevel" from the "global" dictionary; any other type, or a missing
     * value, sets logging to None. Called only after a successful remote load.
     */
    private void updateLogLevel() {
        int logLevel = -1;

        Map<String, Object> config = getDictionary(CONFIG_GLOBAL);
        if (config != null) {
            Object logLevelObj = config.get(CONFIG_LOG_LEVEL);
            if (logLevelObj != null && logLevelObj instanceof Integer) {
                logLevel = (int) logLevelObj;
            }
        }

        if(logLevel != -1) {
            ServiceManager.instance().setLogLevel(logLevel);
        }
        else { //default log level when no remote log level is set
            ServiceManager.instance().setLogLevel(PublishingSDKAppLogger.None);
        }
    }

    /**
     * Returns true when the stored last-run version is missing or lower than the current SDK
     * version. The second check compares the current version with itself, so it passes whenever
     * the first one does. In every case the current version is then stored.
     */
    private boolean checkIfUpdateTo41000() {
        final String currentSdkVersion = DEFAULT_SDK_VERSION;
        boolean retCode = false;

        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        String psdkVersionOfLastRun = localStorage.getString(DEFAULT_VERSION_KEY);
        boolean isNewVersion = false;
        if (psdkVersionOfLastRun == null) {
            isNewVersion = true;
        } else {
            if (psdkVersionOfLastRun != null && higherThanOrEqual(psdkVersionOfLastRun, currentSdkVersion) == false) {
                isNewVersion = true;
            }
        }
        if (isNewVersion) {
            if (higherThanOrEqual(currentSdkVersion, DEFAULT_SDK_VERSION)) {
                retCode = true;
            }
        }

        localStorage.setString(DEFAULT_VERSION_KEY, currentSdkVersion);

        return retCode;
    }

    /**
     * Compares dot-separated numeric parts from left to right, stopping at the first difference.
     * For example, "4.9.1" against "4.10.0" compares 4 = 4, then 9 < 10, and returns false. Equal
     * strings return true at once. A part that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private boolean higherThanOrEqual(String psdkVerA, String psdkVerB) {
        if (psdkVerA.equals(psdkVerB)) {
            return true;
        } else {
            String array1[] = psdkVerA.split("\\.");
            String array2[] = psdkVerB.split("\\.");

            String a = null;
            String b = null;
            int i = 0;
            while (i < array1.length) {
                a = array1[i];
                b = null;
                if (i < array2.length) {
                    b = array2[i];
                }

                // Parts beyond the length of the second version have nothing to compare against
                // and are skipped.
                if (b != null) {
                    int Aval = Integer.valueOf(a);
                    int Bval = Integer.valueOf(b);

                    if (Aval > Bval) {
                        return true;
                    } else if (Aval < Bval) {
                        return false;
                    }
                }

                i++;
            }
        }

        return false;
    }
}
