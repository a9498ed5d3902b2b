/*
 * Builds one service graph for the SDK from a psdk.json configuration and keeps it as a static
 * singleton. start reads the JSON from the app assets, while unityStart takes it as a string and
 * runs the same setup on the UI thread. createServiceManager checks the "global" section and turns
 * it into GlobalParams, then a fixed series of setupX methods turns each included top-level
 * section into a small params object. wire then builds a service for each non-null params object,
 * mostly by reflection on implementation classes loaded by name, and shares the DelegateSyncMgr,
 * AppLifeCycleMgr and LocationMgr between them. The host's delegates live in static fields and
 * must be set before wire runs; after that, getters hand out the services, analytics falls back to
 * no-op fakes, and a few methods send one call to several services.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.CrashTool;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchase;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.InternalDisableable;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.NativeCampaign;
import com.privotec.publishingsdk.services.PSDKSingular;
import com.privotec.publishingsdk.services.PurchaseValidation;
import com.privotec.publishingsdk.services.PurchaseValidationImpl;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.UnitySyncDelegate;
import com.privotec.publishingsdk.services.UserData;
import com.privotec.publishingsdk.services.UserDataImpl;
import com.privotec.publishingsdk.services.WebViewDelegate;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager {
    /**
     * Built once in the constructor from the map that createServiceManager assembles. Only its
     * language changes afterwards, through setLanguage; every other value is final and is handed
     * to services as they are created.
     */
    protected final GlobalParams mGlobalParams;
    /**
     * Makes wire run at most once per instance. wire sets it to true before building anything and
     * sets it back to false when any creation step throws, so a later setup call on the same
     * singleton retries the whole wiring.
     */
    private boolean mWired = false;
    /**
     * Static so that the static setup path can read and write it right after createServiceManager.
     * Each new ServiceManager replaces it. It holds the flags psdkFirstInstall and psdkPurchaseAd,
     * which are shared between setup, setupAnalytics and purchaseAd.
     */
    private static LocalStorage mLocalStorage = null;
    public static final String PSDK_VERSION_KEY = "psdk_version";
    /**
     * setup logs this value as the SDK version and logs it again with ".11" appended as the full
     * version.
     */
    public static final String PSDK_VERSION_VALUE = "4.10.0.0";
    private static final String TAG = ServiceManager.class.getSimpleName();
    // when true (and not in debug mode) services are loaded from extracted dex files
    private static final Boolean MULTI_DEX_SUPPORT = false;

    /**
     * Class loaders for the dex files shipped under the ttpsdk/dex assets. Each stays null until a
     * createX method needs it, and only when MULTI_DEX_SUPPORT is true and debugMode is false.
     * Being static, they outlive onDestroy and are reused by any later instance.
     */
    private static DexClassLoader mSplashDexClassLoader;
    private static DexClassLoader mReferralsDexClassLoader;
    /**
     * Shared by the banners, interstitial, chartboost and location manager creators and by
     * loadAdProviderClass. Whichever runs first extracts monetization_banners.dex; the others
     * reuse the loader because each one checks for null.
     */
    private static DexClassLoader mMonetizationBannersDexClassLoader;
    /**
     * Shared by createRuntimeConfig and initializeGameLevelData, which both load from rtc_gld.dex,
     * so the file is extracted only once per process.
     */
    private static DexClassLoader mRuntimeConfigGameLevelDataDexClassLoader;
    private static DexClassLoader mSocialGameDexClassLoader;
    private static DexClassLoader mRewardedAdsDexClassLoader;
    private static DexClassLoader mDynamicAppExpansionDexClassLoader;
    private static DexClassLoader mConfigurationFetcherDexClassLoader;
    private static DexClassLoader mAppsFlyerDexClassLoader;
    private static DexClassLoader mAnalyticsDexClassLoader;

    //
    // service names
    //
    private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
    /**
     * Top-level keys of psdk.json. Each setupX method checks its key with has before reading it,
     * so a missing section simply leaves that service's params null.
     */
    private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
    private static final String PSDK_SERVICE_PARAM_ANALYTICS = "analytics";
    private static final String PSDK_SERVICE_PARAM_REFERRALS = "referrals";
    private static final String PSDK_SERVICE_PARAM_RUNTIME_CONFIG = "runtimeConfig";
    private static final String PSDK_SERVICE_PARAM_GAME_LEVEL_DATA = "gameLevelData";
    private static final String PSDK_SERVICE_PARAM_BANNERS = "banners";
    private static final String PSDK_SERVICE_PARAM_SOCIALGAME = "socialGame";
    private static final String PSDK_SERVICE_PARAM_REWARDEDADS = "rewardedAds";
    private static final String PSDK_SERVICE_PARAM_INTERSTITIAL = "interstitial";
    private static final String PSDK_SERVICE_PARAM_CHARTBOOST = "chartboost";
    private static final String PSDK_SERVICE_PARAM_LOCATION_MGR = "locationMgr";
    private static final String PSDK_SERVICE_PARAM_SINGULAR = "singular";
    private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
    private static final String PSDK_SERVICE_PARAM_PROMOTIONPAGE = "promotionPage";
    private static final String PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION = "dynamicAppExpansion";
    private static final String PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN = "nativeCampaign";
    private static final String PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY = "crossDevicePersistency";
    private static final String PSDK_SERVICE_PARAM_CRASH_TOOL = "crashMonitoringTool";
    private static final String PSDK_SERVICE_PARAM_PURCHASE_VALIDATION = "purchaseValidation";
    /**
     * Not a service of its own: setupConfigurationFetcher reads this section into
     * ConfigurationFetcherParams.extConfig, and createConfigurationFetcherService passes it on to
     * the external configuration object.
     */
    private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";
    private static final String PSDK_SERVICE_PARAM_APPSFLYER = "appsFlyer";
    /**
     * Optional section. setup stores it raw in mExperimentJson, and wire hands it to GlobalData.
     */
    private static final String PSDK_SERVICE_PARAM_EXPERIMENT = "experiment";


    //Log
    protected PublishingSDKAppLogger mLogger;

    /**
     * Created first in wire from the static delegates. It is then passed to several services in
     * place of a host delegate, so those services report through it instead of holding the host's
     * objects directly.
     */
    private DelegateSyncMgr mDelegateSyncMgr;

    // modules params
    private SplashParams mSplashParams;
    /**
     * Each params object stays null until its setupX method finds the section present and included
     * (splash and the configuration fetcher follow their own rules). wire uses a non-null params
     * object as the signal to create that service.
     */
    private ConfigurationFetcherParams mConfigurationFetcherParams;
    private AnalyticsParams mAnalyticsParams;
    private CrashMonitoringToolParams mCrashMonitoringToolParams;
    private BannersParams mBannersParams;
    private SocialGameParams mSocialGameParams;
    private RewardedAdsParams mRewardedAdsParams;
    private LocationMgrParams mLocationMgrParams;
    private InterstitialParams mInterstitialParams;
    private ChartboostParams mChartboostParams;
    private PromotionPageParams mPromotionPageParams;
    private SingularParams mSingularParams;
    private RuntimeConfigParams mRuntimeConfigParams;
    private GameLevelDataParams mGameLevelDataParams;
    private DynamicAppExpansionParams mDynamicAppExpansionParams;
    private ReferralsParams mReferralsParams;
    private RewardedAdsService mRewardedAdsService;
    private SocialGameService mSocialGameService;
    private NativeCampaignParams mNativeCampaignParams;
    private AppsFlyerParams mAppsFlyerParams;
    private CrossDevicePersistencyParams mCrossDevicePersistencyParams;
    /**
     * Set in wire only when mConfigurationFetcherParams exists. createSocialGameService registers
     * the social game service on it, which is why the fetcher is created before that service.
     */
    protected ConfigurationFetcher mConfigurationFetcher;

    // modules itself...
    private AppLifeCycleMgr mAppLifeCycleMgr;
    private Banners mBanners;
    private InternalService mJSExecutor;
    /**
     * The singleton. setup(Activity, Map) assigns it, instance() returns it, and onDestroy clears
     * it.
     */
    protected static ServiceManager mServiceManager;
    private LocationMgr mLocationMgr;
    private Analytics mAnalytics;
    private AnalyticsExt mAnalyticsExt;
    private InAppPurchase mInAppPurchase;
    private RuntimeConfig mRuntimeConfig;
    private GameLevelData mGameLevelData;
    private Splash mSplash;
    private DynamicAppExpansion mDynamicAppExpansion;
    private PSDKSingular mSingular;
    private CrashTool mCrashTool;
    private NativeCampaign mNativeCampaign;
    private ConsentInstructor mConsentInstructor;
    private CrossDevicePersistency mCrossDevicePersistency;

    /**
     * Declared as InternalService but built in wire as a GlobalData. reportLevel, getAudience and
     * setSceneName cast it back, so they need wire to have run.
     */
    private InternalService mGlobalData;

    private PSDKTimeManager mPsdkTimeManager;

    /**
     * Banner container view. unityStart fills it with the activity's content view when the host
     * has not set one; createBannersService and createNativeCampaign pass it to their services.
     */
    private static ViewGroup mBannersLayout;
    /**
     * Host delegates, set through the static setters. wire copies them into DelegateSyncMgr and
     * into service constructors when it runs, so a setter called after start does not reach
     * objects that are already built.
     */
    private static BannersDelegate mBannersDelegate;
    private static AnalyticsDelegate mAnalyticsDelegate;
    private static WebViewDelegate mWebViewDelegate;
    private static DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;
    private static ConfigurationDelegate mConfigurationDelegate;
    private static RewardedAdsDelegate mRewardedAdsDelegate;
    private static SocialGameDelegate mSocialGameDelegate;
    /**
     * Read at the time of each unitySyncMessage call rather than copied during wire, so it can be
     * set at any time.
     */
    private static UnitySyncDelegate mUnitySyncDelegate;
    private static SplashDelegate mSplashDelegate;
    private static LocationMgrDelegate mLocationMgrDelegate;
    private static CrossDevicePersistencyDelegate mCrossDevicePersistencyDelegate;
    private static InAppDelegate mInAppDelegate;

    private InternalService mPromotionPage;
    private UserData mUserData;
    private ExternalConfigurationService mExtConfiguration;
    private PurchaseValidation mPurchaseValidation;
    private AppsFlyer mAppsFlyer;

    /**
     * Assigned near the end of setup, before wire. GlobalData and ConsentInstructor read it
     * through mServiceManager, which is the same object while setup runs.
     */
    private JSONObject mGlobalJson;
    private JSONObject mExperimentJson;

    /**
     * Called only through the static setup(Activity, Map). Each construction replaces the static
     * LocalStorage with one bound to the given activity.
     */
    protected ServiceManager(Activity activity, Map<String, Object> keyValues) {
        mGlobalParams = new GlobalParams(activity, keyValues);
        mLocalStorage = new LocalStorage(activity);
    }

    /**
     * Creates the instance only when none exists. Later calls return the existing instance and
     * ignore their arguments, so a second start with different global values keeps the first
     * GlobalParams.
     */
    private static ServiceManager setup(Activity activity, Map<String, Object> keyValues) {
        if (null == mServiceManager)
        {
            mServiceManager = new ServiceManager(activity, keyValues);
        }
        return mServiceManager;
    }

    /**
     * Returns null before a successful createServiceManager or after onDestroy. It logs an error
     * in that case, and callers that go on to use the result get a NullPointerException.
     */
    public static ServiceManager instance() {
        if (null == mServiceManager)
        {
            Log.e(TAG, "critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
        }
        return mServiceManager;
    }

    /**
     * Clears the singleton and the banners, web view, rewarded ads, social game and location
     * delegates. The analytics, unity sync, dynamic app expansion, configuration, splash, cross
     * device persistency and in-app delegates stay set, as do the dex loaders and LocalStorage. A
     * later start builds a fresh instance whose mWired starts at false.
     */
    void onDestroy()
    {
        mServiceManager = null;

        // Banners
        mBannersLayout = null;
        mBannersDelegate = null;

        // WebView
        mWebViewDelegate = null;

        // RewardedAds
        mRewardedAdsDelegate = null;

        // SocialGames
        mSocialGameDelegate = null;

        // Location
        mLocationMgrDelegate = null;
    }

    /**
     * Holds the singular section as a map, produced by setupSingular through
     * ConfigurationFetcherHelper.getMap.
     */
    private class SingularParams
    {
        Map<String, Object> config;
    }

    private class CrossDevicePersistencyParams
    {
        Map<String, Object> config;
    }

    /**
     * Keeps the raw JSONObject instead of a map, because the native campaign constructor takes a
     * JSONObject.
     */
    private class NativeCampaignParams
    {
        JSONObject config;
    }

    /**
     * key comes from "appsFlyerKey". enablePurchaseTracking defaults to true when the section does
     * not set it; both go straight to the AppsFlyerImpl constructor.
     */
    private class AppsFlyerParams {
        String key;
        public boolean enablePurchaseTracking;
    }

    /**
     * A shallow copy of every key in the crash tool section, including "included", built by
     * setupCrashTool.
     */
    private class CrashMonitoringToolParams
    {
        private Map<String, Object> keys;
    }

    private class DynamicAppExpansionParams
    {
        Map<String, Object> config;
    }

    private class ReferralsParams
    {
        String trackingId;
    }

    private class RuntimeConfigParams
    {
        protected Map<String, Object> config;
    }

    /**
     * Has the same shape as RuntimeConfigParams. When it is present, wire builds RuntimeConfig
     * from this config instead of the runtimeConfig section.
     */
    private class GameLevelDataParams extends RuntimeConfigParams
    {
    }

    private class AnalyticsParams
    {
        Map<String, Object> config;
    }

    private class PromotionPageParams
    {
        private Map<String, Object> config;
    }

    private class ChartboostParams
    {
        // chartboost params
        Map<String, Object> config;
    }

    private class InterstitialParams
    {
        // interstitials params
        Map<String, Object> config;
    }

    private class LocationMgrParams
    {
        // location manager
        Map<String, Object> config;
    }

    /**
     * config is the section itself, localConfig is the whole psdk.json object, and extConfig is
     * filled only when an externalConfiguration section exists.
     */
    private class ConfigurationFetcherParams
    {
        // configuration fetcher params
        Map<String, Object> config;
        JSONObject localConfig;
        Map<String, Object> extConfig;
    }

    private class BannersParams
    {
        Map<String, Object> config;
    }

    /**
     * Id maps read from the "leaderboardsIds" and "achievementsIds" entries of the socialGame
     * section.
     */
    private class SocialGameParams
    {
        private Map<String, Object> mLeaderboard;
        private Map<String, Object> mAchievement;
    }

    /**
     * The rewardedAds section as a map, with "store" and "appVersion" added by
     * setupRewardedAdsService.
     */
    private class RewardedAdsParams
    {
        private Map<String, Object> keys;
    }

    /**
     * Sets both values at once. setupBanners skips banners unless both are non-null when setup
     * runs.
     */
    public static void setBannersDelegateAndLayout(ViewGroup on, BannersDelegate delegate) {
        mBannersLayout = on;
        mBannersDelegate = delegate;
    }

    /**
     * Like the other static delegate setters, this takes effect for services only if it is called
     * before start or unityStart reaches wire.
     */
    public static void setAnalyticsDelegate(AnalyticsDelegate analyticsDelegate) {
        mAnalyticsDelegate = analyticsDelegate;
    }

    public static void setWebViewDelegate(WebViewDelegate webViewDelegate) { mWebViewDelegate = webViewDelegate; }

    public static void setUnitySyncDelegate(UnitySyncDelegate unitySyncDelegate) { mUnitySyncDelegate = unitySyncDelegate; }

    public static void setDynamicAppExpansionDelegate(DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {
        mDynamicAppExpansionDelegate = dynamicAppExpansionDelegate;
    }

    public static void setConfigurationDelegate(ConfigurationDelegate configurationDelegate) {
        mConfigurationDelegate = configurationDelegate;
    }

    public static void setSplashDelegate(SplashDelegate splashDelegate) {
        mSplashDelegate = splashDelegate;
    }

    public static void setCrossDevicePersistencyDelegate(CrossDevicePersistencyDelegate crossDevicePersistencyDelegate) {
        mCrossDevicePersistencyDelegate = crossDevicePersistencyDelegate;
    }

    /**
     * Runs first in setup because every dependent setupX throws a RuntimeException when these
     * params are null. Unlike the other sections there is no "included" check, so the section's
     * presence alone enables the fetcher. The params object is built once, but localConfig and
     * extConfig are reassigned on each call.
     */
    private void setupConfigurationFetcher(JSONObject config)
    {
        if(config.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER)) {
            try {
                JSONObject configurationFetcherParam = config.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);

                if (null == mConfigurationFetcherParams) {
                    mConfigurationFetcherParams = new ConfigurationFetcherParams();
                    ConfigurationFetcherHelper configurationFetcherParamConfig = new ConfigurationFetcherHelper(configurationFetcherParam, null, null);
                    mConfigurationFetcherParams.config = configurationFetcherParamConfig.getMap();
                }
                // Stores the entire top-level configuration, not just the fetcher section; it
                // becomes the last constructor argument of ConfigurationFetcherImpl.
                mConfigurationFetcherParams.localConfig = config;

                // optJSONObject returns null both when the key is missing and when its value is
                // not an object, so both cases leave extConfig as it was.
                JSONObject configurationFetcherParamExt = config.optJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
                if (null == configurationFetcherParamExt) {
                    Log.v(TAG, "No External configuration section in configuration");
                } else {
                    ConfigurationFetcherHelper configurationFetcherParamConfigExt = new ConfigurationFetcherHelper(configurationFetcherParamExt, null, null);
                    mConfigurationFetcherParams.extConfig = configurationFetcherParamConfigExt.getMap();
                    // Copies the licence key from the global section into the external
                    // configuration map under "googlePlayLicenceKey", so ExternalConfiguration
                    // receives it with the rest.
                    if (null != mGlobalParams.googlePlayLicenceKey) {
                        mConfigurationFetcherParams.extConfig.put("googlePlayLicenceKey", mGlobalParams.googlePlayLicenceKey);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse configuration fetcher config - " + e.toString());
            }
        }
    }

    /**
     * Banners need a layout, a banners delegate and a banners section all at once; if any is
     * missing the method returns silently without logging.
     */
    private void setupBanners(JSONObject config)
    {
        if (null != mBannersLayout && null != mBannersDelegate && config.has(PSDK_SERVICE_PARAM_BANNERS)) {
            try {
                JSONObject bannersParam = config.getJSONObject(PSDK_SERVICE_PARAM_BANNERS);

                if (isServiceIncluded(bannersParam)) {
                    // Checked only for an included section. A RuntimeException is not caught by
                    // the JSONException handler below, so it leaves setup and reaches whoever
                    // called start or unityStart.
                    if (null == mConfigurationFetcherParams) {
                        throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Banners is depended on it");
                    }

                    if (null == mBannersParams) {
                        mBannersParams = new BannersParams();
                        ConfigurationFetcherHelper bannersParamConfig = new ConfigurationFetcherHelper(bannersParam, null, null);
                        mBannersParams.config = bannersParamConfig.getMap();
                    }
                }
                else
                {
                    Log.d(TAG, "Banners is disabled");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banner config - " + e.toString());
            }
        }
    }

    /**
     * Converts nested JSONObjects recursively into maps; arrays, primitives and JSONObject.NULL
     * are kept as they are. For example, {"a":1,"b":{"c":2}} becomes {a=1, b={c=2}}, where b is a
     * Map rather than a JSONObject. Key order follows HashMap, not the JSON text.
     */
    public Map<String, Object> JsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = jsonObject.get(key);
            // nested objects are converted recursively
            if (value instanceof JSONObject) {
                value = JsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Besides an included section, this needs a dynamic app expansion delegate set before setup,
     * and unlike most services it does not check for the fetcher params.
     */
    private void setupDynamicAppExpansion(JSONObject config)
    {
        if (null != mDynamicAppExpansionDelegate && config.has(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION)) {
            try {
                JSONObject dynamicAppExpansionParam = config.getJSONObject(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION);

                if (isServiceIncluded(dynamicAppExpansionParam)) {
                    if (null == mDynamicAppExpansionParams) {
                        mDynamicAppExpansionParams = new DynamicAppExpansionParams();
                        ConfigurationFetcherHelper dynamicAppExpansionParamsConfig = new ConfigurationFetcherHelper(dynamicAppExpansionParam, null, null);
                        mDynamicAppExpansionParams.config = dynamicAppExpansionParamsConfig.getMap();
                    }
                }
                else
                {
                    Log.d(TAG, "Dynamic App Expansion is disabled");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse dynamic app expansion config - " + e.toString());
            }
        }
    }

    /**
     * Stores the new language and pushes it to analytics, game level data, the fetcher and banners
     * by casting each to Language; any of them that is non-null must implement Language or the
     * cast throws. Other services received the language only when they were constructed.
     */
    public void setLanguage(String language) {
        mGlobalParams.language = language;

        if (null != mAnalytics) {
            ((Language) mAnalytics).setLanguage(language);
        }
        if (null != mGameLevelData) {
            ((Language) mGameLevelData).setLanguage(language);
        }
        if (null != mConfigurationFetcher) {
            ((Language) mConfigurationFetcher).setLanguage(language);
        }
        if (null != mBanners) {
            ((Language) mBanners).setLanguage(language);
        }
    }

    public String getLanguage() {
        return mGlobalParams.language;
    }

    /**
     * Before wire mLogger is null and the call does nothing. For example, 2 sets level 2, while 7
     * or -1 set level 0, since only 0 through 3 are kept.
     */
    public void setLogLevel(int level) {
        if (null != mLogger) {
            // levels outside 0..3 fall back to 0
            if (level >= 0 && level <= 3) {
                mLogger.mLogLevel = level;
            } else {
                mLogger.mLogLevel = 0;
            }
        }
    }

    /**
     * The fetcher check comes before the "included" check, so even an appsFlyer section with
     * included false throws when the fetcher section is missing.
     */
    private void setupAppsFlyer(JSONObject config) {
        if (!config.has(PSDK_SERVICE_PARAM_APPSFLYER)) {
            Log.d(TAG, "do not setup AppsFlyer, psdk do not contain the key " + PSDK_SERVICE_PARAM_APPSFLYER);
            return;
        }

        if (null == mConfigurationFetcherParams) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and AppsFlyer is depended on it");
        }

        try {
            JSONObject appsFlyerParam = config.getJSONObject(PSDK_SERVICE_PARAM_APPSFLYER);

            if (!isServiceIncluded(appsFlyerParam)) {
                Log.d(TAG, "AppsFlyer is disabled");
                return;
            }

            ConfigurationFetcherHelper appsFlyerConfig = new ConfigurationFetcherHelper(appsFlyerParam, null, null);
            if (null == mAppsFlyerParams) {
                mAppsFlyerParams = new AppsFlyerParams();
                mAppsFlyerParams.key = appsFlyerConfig.getString("appsFlyerKey");
                // When the section has no "enablePurchaseTracking" entry, getBool returns the
                // default true.
                mAppsFlyerParams.enablePurchaseTracking = appsFlyerConfig.getBool("enablePurchaseTracking", true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse appsflyer config - " + e.toString());
        }

    }

    /**
     * Throws for a missing fetcher section before looking at "included", then keeps the section's
     * JSONObject itself as the config.
     */
    private void setupNativeCampaign(JSONObject config) {
        if (!config.has(PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN)) {
            Log.d(TAG, "do not setup Native Campaign, psdk do not contain the key " + PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN);
            return;
        }

        if (null == mConfigurationFetcherParams) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and NativeCampaign is depended on it");
        }

        try {
            JSONObject nativeCampaignParam = config.getJSONObject(PSDK_SERVICE_PARAM_NATIVE_CAMPAIGN);

            if (!isServiceIncluded(nativeCampaignParam)) {
                Log.d(TAG, "Native Campaign is disabled");
                return;
            }

            if (null == mNativeCampaignParams) {
                mNativeCampaignParams = new NativeCampaignParams();
                mNativeCampaignParams.config = nativeCampaignParam;
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse Native Campaign config - " + e.toString());
        }
    }

    /**
     * Same order as the AppsFlyer setup: a present section with no fetcher section throws, even if
     * it is disabled; an included section is stored as a map once.
     */
    private void setupSingular(JSONObject config) {
        if (!config.has(PSDK_SERVICE_PARAM_SINGULAR)) {
            Log.d(TAG, "do not setup Singular, psdk do not contain the key " + PSDK_SERVICE_PARAM_SINGULAR);
            return;
        }

        if (null == mConfigurationFetcherParams) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Singular is depended on it");
        }

        try {
            JSONObject singularParam = config.getJSONObject(PSDK_SERVICE_PARAM_SINGULAR);

            if (!isServiceIncluded(singularParam)) {
                Log.d(TAG, "Singular is disabled");
                return;
            }

            ConfigurationFetcherHelper singularHelper = new ConfigurationFetcherHelper(singularParam, null, null);
            if (null == mSingularParams) {
                mSingularParams = new SingularParams();
                mSingularParams.config = singularHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse Singular config - " + e.toString());
        }
    }

    /**
     * A present section requires the fetcher params; when it is included, its map is later turned
     * back into a JSONObject by createCrossDevicePersistency.
     */
    private void setupCrossDevicePersistency(JSONObject config) {
        if (!config.has(PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY)) {
            Log.d(TAG, "do not setup Cross device persistency, psdk do not contain the key " + PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY);
            return;
        }

        if (null == mConfigurationFetcherParams) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Cross Device Persistency is depended on it");
        }

        try {
            JSONObject CDPParams = config.getJSONObject(PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY);

            if (!isServiceIncluded(CDPParams)) {
                Log.d(TAG, "Cross Device Persistency is disabled");
                return;
            }

            ConfigurationFetcherHelper CDPHelper = new ConfigurationFetcherHelper(CDPParams, null, null);
            if (null == mCrossDevicePersistencyParams) {
                mCrossDevicePersistencyParams = new CrossDevicePersistencyParams();
                mCrossDevicePersistencyParams.config = CDPHelper.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse Cross Device Persistency config - " + e.toString());
        }

    }

    /**
     * Has no dependency on the fetcher; from the whole section only "trackingId" is kept.
     */
    private void setupReferrals(JSONObject config){
        if(config.has(PSDK_SERVICE_PARAM_REFERRALS)){
            try {
                JSONObject referralsParam = config.getJSONObject(PSDK_SERVICE_PARAM_REFERRALS);

                if (isServiceIncluded(referralsParam)) {
                    if (null == mReferralsParams) {

                        mReferralsParams = new ReferralsParams();
                        ConfigurationFetcherHelper referalParamConfig = new ConfigurationFetcherHelper(referralsParam, null, null);

                        mReferralsParams.trackingId = referalParamConfig.getString("trackingId");
                    }
                }
                else
                {
                    Log.d(TAG, "Referrals is disabled");
                }
            }catch (JSONException e) {
                Log.e(TAG, "failed to parse refferals config - " + e.toString());
            }
        }
    }

    /**
     * A present analytics section requires the fetcher params even when it is disabled. When it is
     * included, four values the service cannot read from its own section are added to the map.
     */
    private void setupAnalytics(JSONObject config)
    {
        if (!config.has(PSDK_SERVICE_PARAM_ANALYTICS))
        {
            Log.d(TAG, "do not setup Analytics, psdk do not contain the key " + PSDK_SERVICE_PARAM_ANALYTICS);
            return;
        }

        if(null == mConfigurationFetcherParams){
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }

        try {
            JSONObject analyticsParam = config.getJSONObject(PSDK_SERVICE_PARAM_ANALYTICS);

            if(isServiceIncluded(analyticsParam)) {
                if (null == mAnalyticsParams) {
                    mAnalyticsParams = new AnalyticsParams();
                    ConfigurationFetcherHelper analyticsParamsConfig = new ConfigurationFetcherHelper(analyticsParam, null, null);
                    mAnalyticsParams.config = analyticsParamsConfig.getMap();
                    // For example, a store "google" from the global section becomes config "store"
                    // = "google", and "gamePlatformVersion" takes sdkVersion, which is "unknown"
                    // when the global section lacks it.
                    mAnalyticsParams.config.put("store", mGlobalParams.store);
                    mAnalyticsParams.config.put("gamePlatformVersion", mGlobalParams.sdkVersion);
                    mAnalyticsParams.config.put("psdkLang", mGlobalParams.language);
                    // setup writes psdkFirstInstall before this runs: true on the first launch,
                    // when the key was absent, and false on every later launch. The default true
                    // applies only if the key is missing. A cached configuration.json overrides it
                    // to false, so a first launch with that file present still reports false.
                    boolean isFirstSessionAfterInstall = mLocalStorage.getBoolean("psdkFirstInstall", true);
                    // The path is built from the app cache directory, for example
                    // <cacheDir>/ttpsdk/configuration.json.
                    String configurationJsonFilePath = mGlobalParams.appInfo.getCacheDir() +"/ttpsdk/configuration.json";
                    PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                    if (fileUtils.isFileExist(configurationJsonFilePath)) {
                        isFirstSessionAfterInstall = false;
                    }
                    mAnalyticsParams.config.put("isFirstSessionAfterInstall", isFirstSessionAfterInstall);

                }
            }
            else
            {
                Log.d(TAG, "Analytics is disabled");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse analytics config - " + e.toString());
        }
    }


    /**
     * A present crash tool section requires the fetcher params before "included" is read, and the
     * exception message it throws names Analytics.
     */
    private void setupCrashTool(JSONObject config)
    {
        if (!config.has(PSDK_SERVICE_PARAM_CRASH_TOOL))
        {
            Log.d(TAG, "do not setup CrashTool, psdk do not contain the key " + PSDK_SERVICE_PARAM_CRASH_TOOL);
            return;
        }

        if(null == mConfigurationFetcherParams){
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }

        try {
            JSONObject ctParam = config.getJSONObject(PSDK_SERVICE_PARAM_CRASH_TOOL);

            if(isServiceIncluded(ctParam)) {
                if (null == mCrashMonitoringToolParams) {
                    mCrashMonitoringToolParams = new CrashMonitoringToolParams();

                    mCrashMonitoringToolParams.keys = new HashMap<>();

                    // Copies every key of the section, "included" among them, without turning
                    // nested objects into maps, unlike the helper-based setups.
                    for (Iterator<String> iter = ctParam.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        mCrashMonitoringToolParams.keys.put(key, ctParam.get(key));
                    }
                }
            }
            else
            {
                Log.d(TAG, "CrashTool is disabled");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse CrashTool config - " + e.toString());
        }
    }

    /**
     * Has no fetcher check. When both gameLevelData and runtimeConfig are included, wire uses this
     * config for RuntimeConfig and ignores the runtimeConfig params.
     */
    private void setupGameLevelData(JSONObject config)
    {
        if (config.has(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA)) {
            try {
                JSONObject gameLevelDataParams = config.getJSONObject(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA);
                if (isServiceIncluded(gameLevelDataParams)) {
                    if (null == mGameLevelDataParams) {
                        mGameLevelDataParams = new GameLevelDataParams();
                        ConfigurationFetcherHelper gameLevelDataParamsConfig = new ConfigurationFetcherHelper(gameLevelDataParams, null, null);
                        mGameLevelDataParams.config = gameLevelDataParamsConfig.getMap();
                    }
                }
                else
                {
                    Log.d(TAG, "GameLevelData is disabled");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse gld config - " + e.toString());
            }
        }
    }

    /**
     * Stores the runtimeConfig section as a map. wire uses it only when no game level data params
     * exist.
     */
    private void setupRuntimeConfig(JSONObject config)
    {
        if(config.has(PSDK_SERVICE_PARAM_RUNTIME_CONFIG)){
            try {
                JSONObject runtimeconfigParam = config.getJSONObject(PSDK_SERVICE_PARAM_RUNTIME_CONFIG);

                if(isServiceIncluded(runtimeconfigParam)) {
                    if (null == mRuntimeConfigParams) {

                        mRuntimeConfigParams = new RuntimeConfigParams();
                        ConfigurationFetcherHelper runtimeConfigParamConfig = new ConfigurationFetcherHelper(runtimeconfigParam, null, null);
                        mRuntimeConfigParams.config = runtimeConfigParamConfig.getMap();
                    }
                }
                else
                {
                    Log.d(TAG, "Runtime Config is disabled");
                }
            }catch (JSONException e) {
                Log.e(TAG, "failed to parse runtimeconfig config - " + e.toString());
            }
        }
    }

    /**
     * The whole section is skipped unless a rewarded ads delegate was set before setup. The
     * fetcher check applies only to an included section.
     */
    private void setupRewardedAdsService(JSONObject config)
    {
        if(null != mRewardedAdsDelegate) {
            if (config.has(PSDK_SERVICE_PARAM_REWARDEDADS)) {
            try {
                JSONObject rewardedadsParam = config.getJSONObject(PSDK_SERVICE_PARAM_REWARDEDADS);

                if(isServiceIncluded(rewardedadsParam)) {
                    if(null == mConfigurationFetcherParams){
                        throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and RewardedAds is depended on it");
                    }

                    if (null == mRewardedAdsParams) {
                        mRewardedAdsParams = new RewardedAdsParams();
                        ConfigurationFetcherHelper rewardedAdsParamConfig = new ConfigurationFetcherHelper(rewardedadsParam, null, null);
                        // The cast assumes getMap returns a HashMap; any other Map type would
                        // throw ClassCastException here, which is not caught as a JSONException.
                        HashMap<String, Object> map = (HashMap<String, Object>) rewardedAdsParamConfig.getMap();
                        map.put("store", mGlobalParams.store);
                        map.put("appVersion", mGlobalParams.appInfo.getAppVer());
                        mRewardedAdsParams.keys = map;
                    }
                }
                else
                {
                    Log.d(TAG, "RewardedAds is disabled");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse rewarded ads config - " + e.toString());
            }
        }
    }
    }

    public static void setRewardedAdsDelegate(RewardedAdsDelegate rewardedAdsDelegate) {
        mRewardedAdsDelegate = rewardedAdsDelegate;
    }

    /**
     * Gated on a social game delegate set before setup. An included section needs the fetcher,
     * because createSocialGameService registers the service on it.
     */
    private void setupSocialGameService(JSONObject config)
    {
        if(null != mSocialGameDelegate) {
            if (config.has(PSDK_SERVICE_PARAM_SOCIALGAME)) {
            try {
                JSONObject socialgameParam = config.getJSONObject(PSDK_SERVICE_PARAM_SOCIALGAME);

                if(isServiceIncluded(socialgameParam)) {
                    if(null == mConfigurationFetcherParams){
                        throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and SocialGame is depended on it");
                    }

                    if (null == mSocialGameParams) {
                        mSocialGameParams = new SocialGameParams();
                        ConfigurationFetcherHelper socialGameParamConfig = new ConfigurationFetcherHelper(socialgameParam, null, null);
                        // Only these two sub-maps are kept; the rest of the section is not passed
                        // on.
                        mSocialGameParams.mLeaderboard = socialGameParamConfig.getMap("leaderboardsIds");
                        mSocialGameParams.mAchievement = socialGameParamConfig.getMap("achievementsIds");
                    }
                }
                else
                {
                    Log.d(TAG, "SocialGame is disabled");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse social game config - " + e.toString());
            }
            }
        }
    }

    public static void setSocialGameDelegate(SocialGameDelegate socialGameDelegate) {
        mSocialGameDelegate = socialGameDelegate;
    }

    /**
     * The params object is created before "included" is read and set back to null when the section
     * is disabled or fails to parse, so a non-null mSplashParams always means an enabled splash
     * for wire.
     */
    private void setupSplash(JSONObject config) {

        /* setup splash config*/
        if(config.has(PSDK_SERVICE_PARAM_SPLASH)) {
            try {
                if (null == mSplashParams) {
                    mSplashParams = new SplashParams();
                }

                // getJSONObject throws rather than returning null, so the null test that follows
                // is always passed; a value that is not an object lands in the catch block below.
                mSplashParams.splashJsonConfig = config.getJSONObject(PSDK_SERVICE_PARAM_SPLASH);
                // An included splash takes the "unity" check on gameEngine and gets
                // gamePlatformVersion written into its own JSON object, which is the same object
                // held in the parsed configuration.
                if(mSplashParams.splashJsonConfig != null && isServiceIncluded(mSplashParams.splashJsonConfig)) {
                    // A global section without gameEngine is not a Unity game.
                    mSplashParams.isUnityGameEngine = "unity".equals(mGlobalParams.gameEngine);

                    // add the game platform version to the splash config
                    mSplashParams.splashJsonConfig.put("gamePlatformVersion", mGlobalParams.sdkVersion);
                }
                else
                {
                    Log.d(TAG, "Splash is disabled");
                    mSplashParams = null;
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse splash params - " + e.toString());
                mSplashParams = null;
            }
        }
    }

    private class SplashParams
    {
        JSONObject splashJsonConfig;
        boolean isUnityGameEngine;
    }


    /**
     * Needs the section included and the location manager included as well. It re-checks the
     * latter from config, the same test setupLocationMgrService uses, and wire creates it only
     * inside its LocationMgr branch.
     */
    private void setupPromotionPageService(JSONObject config)
    {
        if(config.has(PSDK_SERVICE_PARAM_PROMOTIONPAGE)) {
            try {
                JSONObject promotionPageParam = config.getJSONObject(PSDK_SERVICE_PARAM_PROMOTIONPAGE);

                if (isServiceIncluded(promotionPageParam))
                {
                    if((isLocationMgrServiceIncluded(config))) {
                        if (null == mPromotionPageParams) {

                        mPromotionPageParams = new PromotionPageParams();

                        ConfigurationFetcherHelper promotionPageParamConfig = new ConfigurationFetcherHelper(promotionPageParam, null, null);

                        mPromotionPageParams.config = promotionPageParamConfig.getMap();
                        // The promotion page service gets the store and orientation inside its
                        // config map instead of as separate constructor arguments.
                        mPromotionPageParams.config.put("store", mGlobalParams.store);
                        mPromotionPageParams.config.put("orientation", mGlobalParams.orientation);
                        }
                    } else {
                        Log.d(TAG, "do not setup promotionPage, because LocationMgr is disabled");
                    }
                }
                else
                {
                    Log.d(TAG, "promotionPage is disabled");
                }
            }catch (JSONException e) {
                Log.e(TAG, "falied to parse promotionpage config - " + e.toString());
            }
        }
    }

    /**
     * Uses the same two gates as the promotion page. The service object built from these params is
     * registered with the location manager as the "interstitial" source.
     */
    private void setupInterstitialService(JSONObject config)
    {
        if(config.has(PSDK_SERVICE_PARAM_INTERSTITIAL)) {
            try {
                JSONObject interstitalParam = config.getJSONObject(PSDK_SERVICE_PARAM_INTERSTITIAL);

                if (isServiceIncluded(interstitalParam))
                {
                    if((isLocationMgrServiceIncluded(config))) {
                        if (null == mInterstitialParams) {
                        mInterstitialParams = new InterstitialParams();
                        ConfigurationFetcherHelper interstitalParamConfig = new ConfigurationFetcherHelper(interstitalParam, null, null);
                        mInterstitialParams.config = interstitalParamConfig.getMap();
                        }
                    } else {
                        Log.d(TAG, "do not setup interstitial, because LocationMgr is disabled");
                    }
                }
                else
                {
                    Log.d(TAG, "interstitial is disabled");
                }
            }catch (JSONException e) {
                Log.e(TAG, "falied to parse interstital config - " + e.toString());
            }
        }
    }

    /**
     * A shallow version of JsonObjectToMap: nested objects stay JSONObjects. For example,
     * {"a":{"b":1}} gives {a=JSONObject{"b":1}}.
     */
    private Map<String, Object> jsonKeyValueToMap(JSONObject jsonObject) throws JSONException{
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            map.put(key, jsonObject.get(key));
        }
        return map;
    }

    /**
     * Same gating as interstitial and promotion page: included here and an included location
     * manager section with its delegate set.
     */
    private void setupChartboostService(JSONObject config)
    {
        if(config.has(PSDK_SERVICE_PARAM_CHARTBOOST)) {
            try {
                JSONObject chartboostParam = config.getJSONObject(PSDK_SERVICE_PARAM_CHARTBOOST);

                if (isServiceIncluded(chartboostParam)) {
                    if((isLocationMgrServiceIncluded(config))) {
                        if (null == mChartboostParams) {
                            mChartboostParams = new ChartboostParams();
                            ConfigurationFetcherHelper chartboostParamConfig = new ConfigurationFetcherHelper(chartboostParam, null, null);
                            mChartboostParams.config = chartboostParamConfig.getMap();
                        }
                    } else {
                        Log.d(TAG, "do not setup chartboost, because LocationMgr is disabled");
                    }
                }
                else
                {
                    Log.d(TAG, "chartboost is disabled");
                }
            }catch (JSONException e) {
                Log.e(TAG, "falied to parse chartboost config - " + e.toString());
            }
        }
    }

    public static void setLocationMgrDelegate(LocationMgrDelegate locationMgrDelegate) {
        mLocationMgrDelegate = locationMgrDelegate;
    }

    public static void setInAppDelegate(InAppDelegate inAppDelegate) {
        mInAppDelegate = inAppDelegate;
    }

    /**
     * Uses isLocationMgrServiceIncluded, so it needs the location delegate as well. The fetcher
     * check sits inside the try block, but the RuntimeException still escapes the JSONException
     * handler.
     */
    private void setupLocationMgrService(JSONObject config)
    {
        if(isLocationMgrServiceIncluded(config)) {
            try {
                JSONObject locationMgrParam = config.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
                if(null == mConfigurationFetcherParams){
                    throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and LocationMgr is depended on it");
                }

                if (null == mLocationMgrParams) {
                    mLocationMgrParams = new LocationMgrParams();
                    ConfigurationFetcherHelper locationMgrParamConfig = new ConfigurationFetcherHelper(locationMgrParam, null, null);
                    mLocationMgrParams.config = locationMgrParamConfig.getMap();
                }

            } catch (JSONException e) {
                Log.e(TAG, "failed to parse location manager config - " + e.toString());
            }
        }
    }



    /**
     * True only when a location delegate is set, the section exists and its "included" is true. A
     * parse error is logged and counts as false, which also disables interstitial, chartboost and
     * promotion page.
     */
    private boolean isLocationMgrServiceIncluded(JSONObject config) {
        boolean isIncluded = false;
        if(null != mLocationMgrDelegate) {
            if (config.has(PSDK_SERVICE_PARAM_LOCATION_MGR)) {
                try {
                    JSONObject locationMgrParam = config.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
                    if (!isServiceIncluded(locationMgrParam))
                    {
                        Log.d(TAG, "LocationMgr is disabled");
                    }
                    else
                    {
                        isIncluded = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse location manager config, setting included flag as false - " + e.toString());
                }
            }
        }

        return isIncluded;
    }


    /**
     * Reads only the "included" key. For example, {"included":true} gives true, while {} gives
     * false. A value that cannot be read as a boolean throws a JSONException, which is logged and
     * gives false.
     */
    private boolean isServiceIncluded(JSONObject serviceConfig)
    {
        boolean serviceIncluded = false;

        if(serviceConfig.has("included")) {
            try {
                serviceIncluded = serviceConfig.getBoolean("included");
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse included flag, setting to false - " + e.toString());
            }
        }

        return serviceIncluded;
    }

    /**
     * Global values shared by the services; the outer class sets language through setLanguage, and
     * everything else is fixed at construction.
     */
    protected class GlobalParams
    {
        public final PublishingSDKAppInfo appInfo;
        private final Activity activity;
        private final String store;
        private String language;
        private final String orientation;
        private final String googlePlayLicenceKey;
        private final long sessionTime;
        private final long restartTime;
        public final long psdkReadyTimeout;
        private final String sdkVersion;
        private final String gameEngine;

        // debugging states
        private boolean debugMode;

        public GlobalParams(Activity activity, Map<String, Object> keyValues) {
            this.activity = activity;

            // Reads from the map that createServiceManager built, not from the JSON directly; the
            // two extra arguments are null here.
            ConfigurationFetcherHelper parser = new ConfigurationFetcherHelper(keyValues, null, null);

            this.store = parser.getString("store");

            this.language = parser.getString("language");

            this.orientation = parser.getString("orientation");
            // createServiceManager always puts sessionTime, restartTime and psdkReadyTimeout, so
            // these defaults (300, 3600 and 8) apply only to a map built elsewhere. The first two
            // go to AppLifeCycleMgr.setConfigParams.
            this.sessionTime = parser.getLong("sessionTime", 5*60);
            this.restartTime = parser.getLong("restartTime", 60*60);
            this.psdkReadyTimeout = parser.getLong("psdkReadyTimeout", 8);
            this.sdkVersion = parser.getString("sdkVersion");
            this.gameEngine = parser.getString("gameEngine");
            // Wraps the activity. The resulting PublishingSDKAppInfo is handed to almost every
            // service and is the source of the cache directory and app version used in setup.
            this.appInfo = new PublishingSDKAppInfo(this.activity);
            this.googlePlayLicenceKey = parser.getString("googlePlayLicenceKey");
        }
    }

    /**
     * Passes a null language, so createServiceManager takes the language from the global section
     * and fails if it is missing there.
     */
    @Deprecated
    public static ServiceManager unityStart(String configuration, final Activity activity, final StartupDelegate delegate) {
       return unityStart(configuration, activity, null, delegate);
    }

    /**
     * Builds the SDK from a JSON string and blocks the calling thread until setup has finished on
     * the UI thread. It returns null for a null activity, an invalid configuration, a failed wire
     * or an interrupted wait.
     */
    public static ServiceManager unityStart(final String configuration, final Activity activity, final String language, final StartupDelegate delegate){

        if (null == activity) {
            Log.e(TAG, "unityStart:: null activity !!");
            return null;
        }

        // Lets banners work without setBannersDelegateAndLayout supplying a view, though
        // setupBanners still needs a banners delegate.
        if (null == mBannersLayout) {
            mBannersLayout = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }

        // A one-slot list, because the anonymous Runnable can only capture final locals; slot 0
        // starts as null, so an early failure returns null.
        final ArrayList<ServiceManager> resultHolder = new ArrayList<>();
        resultHolder.add(null);

        Runnable startOnUiThread = new Runnable() {
            @Override
            public void run() {
                // Inside the Runnable, this is startOnUiThread itself, the same monitor the caller
                // holds while waiting, so notify reaches that waiting thread.
                synchronized (this) {
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }
                    };

                    // The finally block wakes the waiter even when setup throws. A
                    // RuntimeException from a setupX method then escapes on the UI thread and slot
                    // 0 stays null.
                    try {
                        resultHolder.set(0, setup(configuration, activity, delegate, language));
                    } finally {
                        notify();
                    }
                }
            }
        };

        // The lock is taken before posting, so the UI thread cannot notify before this thread is
        // waiting. If this is called on the UI thread itself, the posted Runnable runs inline and
        // there is nothing to wait for.
        synchronized (startOnUiThread) {
            activity.runOnUiThread(startOnUiThread);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    startOnUiThread.wait();
            } catch (InterruptedException e) {
                // The wait is abandoned, but the posted Runnable can still finish setup on the UI
                // thread, and instance() would then return that singleton.
                e.printStackTrace();
                resultHolder.set(0, null);
            }
        }

        // Logs the returned instance, or null.
        Log.d(TAG, "unityStart return with " + resultHolder.get(0));
        return resultHolder.get(0);

    }


    /**
     * Passes a null language, so the global section of psdk.json has to provide "language".
     */
    @Deprecated
    public static ServiceManager start(Activity activity, StartupDelegate delegate)
    {
        return start(activity, delegate, null);
    }

    /**
     * Reads psdk.json from the app assets on the calling thread and runs setup directly, without
     * the UI-thread hand-off of unityStart; a missing or unreadable asset returns null.
     */
    public static ServiceManager start(Activity activity, StartupDelegate delegate, String language)
    {
        String configuration;
        AssetManager assetManager = activity.getAssets();
        try {
            InputStream configurationInputStream = assetManager.open("psdk.json");
            PublishingSDKFileUtils publishingSDKFileUtils = new PublishingSDKFileUtils();
            configuration = publishingSDKFileUtils.convertStreamToString(configurationInputStream);
        } catch (IOException e) {
            Log.e(TAG,"start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return null;
        }

        return setup(configuration, activity, delegate, language);
    }

    /**
     * Shared path of start and unityStart: parse, create the singleton, record the first-install
     * flag, run every setupX in a fixed order, store the global and experiment JSON, then wire.
     * Any JSONException returns null after the singleton may already exist.
     */
    private static ServiceManager setup(String configuration, Activity activity, StartupDelegate delegate, String language){
        JSONObject config;
        try {
            config = new JSONObject(configuration);

            // A false result means a required global value is missing; nothing is wired and null
            // is returned.
            if (!createServiceManager(config, activity, language))
                return null;

            // On the first launch the key is absent, so it is set to true; every later launch sets
            // false. setupAnalytics reads it later in this same call.
            if(!mLocalStorage.hasKey("psdkFirstInstall")){
                mLocalStorage.setBoolean("psdkFirstInstall", true);
            } else {
                mLocalStorage.setBoolean("psdkFirstInstall", false);
            }
            Log.i(TAG, "PSDK VERSION " + PSDK_VERSION_VALUE);
            Log.d(TAG, "PSDK FULL VERSION " + PSDK_VERSION_VALUE + ".11");

            // setupConfigurationFetcher has to come first, since later setups throw when its
            // params are null. The location manager setup also runs before the services that
            // depend on it.
            mServiceManager.setupConfigurationFetcher(config);
            mServiceManager.setupCrashTool(config);
            mServiceManager.setupAnalytics(config);
            mServiceManager.setupLocationMgrService(config);
            mServiceManager.setupInterstitialService(config);
            mServiceManager.setupChartboostService(config);
            mServiceManager.setupPromotionPageService(config);
            mServiceManager.setupRewardedAdsService(config);
            mServiceManager.setupSocialGameService(config);
            mServiceManager.setupSplash(config);
            mServiceManager.setupRuntimeConfig(config);
            mServiceManager.setupGameLevelData(config);
            mServiceManager.setupBanners(config);
            mServiceManager.setupSingular(config);
            mServiceManager.setupReferrals(config);
            mServiceManager.setupDynamicAppExpansion(config);
            mServiceManager.setupNativeCampaign(config);
            mServiceManager.setupCrossDevicePersistency(config);
            mServiceManager.setupAppsFlyer(config);

            // Optional; without this section mExperimentJson stays null and GlobalData receives
            // null.
            if (config.has(PSDK_SERVICE_PARAM_EXPERIMENT))
            {
                mServiceManager.mExperimentJson = config.getJSONObject(PSDK_SERVICE_PARAM_EXPERIMENT);
            }

            // Must be set before wire, because GlobalData and ConsentInstructor are built from it
            // there.
            mServiceManager.mGlobalJson = config.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());
            return null;
        }

        // wire runs once per instance. A second setup call on the same singleton returns true
        // without rebuilding any service, unless the first wire failed.
        boolean isSuccess = mServiceManager.wire(delegate, config);
        if (!isSuccess)
            return null;

        // Replays a stored ad purchase on each start, disabling the location manager and banners
        // that wire just created.
        if(mLocalStorage.getBoolean("psdkPurchaseAd", false)){
            mServiceManager.purchaseAd();
        }

        return mServiceManager;
    }


    // service manager fields configuration
    private static boolean createServiceManager(JSONObject config, Activity activity, String language) throws JSONException {

        // Fails with false when "global" lacks "store" or "orientation", or lacks "language" with
        // no language argument given. Optional numeric values fall back to their defaults, and
        // values of the wrong type throw a JSONException back to setup.
        if (!config.has(PSDK_SERVICE_PARAM_GLOBAL))
        {
            Log.e(TAG,"failed to get global paramters from psdk.json, can't create ServiceManager" );
            return false;
        }

        JSONObject globalConfig = config.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);

        Map<String, Object> globalServiceParams = new HashMap<>();
        //
        // Step #1 -  get all global configuration from the json....
        //
        if (!globalConfig.has("store"))
        {
            Log.e(TAG,"'store' is missing from the gloabl data at the file psdk.json, can't create ServiceManager" );
            return false;
        }
        else
        {
            globalServiceParams.put("store", globalConfig.getString("store"));
        }

        // A non-empty argument wins. For example, "fr" passed in with "en" in psdk.json gives
        // "fr"; a null or empty argument falls back to the JSON value.
        if (null != language && !language.isEmpty())
        {
            globalServiceParams.put("language", language);
        }
        else
        {
            if (!globalConfig.has("language"))
            {
                Log.e(TAG,"'language' is missing from the gloabl data at the file psdk.json, can't create ServiceManager" );
                return false;
            }
            else
            {
                globalServiceParams.put("language", globalConfig.getString("language"));
            }
        }

        if (!globalConfig.has("orientation"))
        {
            Log.e(TAG,"'orientation' is missing from the gloabl data at the file psdk.json, can't create ServiceManager" );
            return false;
        }
        else
        {
            globalServiceParams.put("orientation", globalConfig.getString("orientation"));
        }

        // Defaults: sessionTime 300 (5 minutes), restartTime 3600 (an hour) and, further down,
        // psdkReadyTimeout 8.
        long sessionTime = 300; // 5 minutes, default
        if (globalConfig.has("sessionTime")) {
            sessionTime = globalConfig.getLong("sessionTime");
        }
        globalServiceParams.put("sessionTime", sessionTime);

        long restartTime = 3600; // an hour, default
        if (globalConfig.has("restartTime")) {
            restartTime = globalConfig.getLong("restartTime");
        }
        globalServiceParams.put("restartTime", restartTime);

        String sdkVersion = "unknown";
        if (globalConfig.has("sdkVersion")) {
            sdkVersion = globalConfig.getString("sdkVersion");
        }
        globalServiceParams.put("sdkVersion", sdkVersion);

        // A missing gameEngine is stored as a null value, which makes the splash "unity" check
        // false.
        String gameEngine = null;
        if (globalConfig.has("gameEngine")) {
            gameEngine = globalConfig.getString("gameEngine");
        }
        globalServiceParams.put("gameEngine", gameEngine);

        long psdkReadyTimeout = 8; // 8 sec
        if (globalConfig.has("psdkReadyTimeout")) {
            psdkReadyTimeout = globalConfig.getLong("psdkReadyTimeout");
        }
        globalServiceParams.put("psdkReadyTimeout", psdkReadyTimeout);

        // A non-null test id is written to the app's private preferences named after its package,
        // together with a testIDFA flag and the limit-ad-tracking value false, each through its
        // own editor and apply.
        if (globalConfig.has("idfaForTesting") && !globalConfig.isNull("idfaForTesting"))
        {
            String testingIAid = globalConfig.getString("idfaForTesting");
            if (null != testingIAid){
                SharedPreferences mPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

                mPrefs.edit().putString("com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.advertisingId", testingIAid).apply();
                mPrefs.edit().putBoolean("testIDFA", true).apply();
                mPrefs.edit().putBoolean("com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.limitAdTrackingEnabled", false).apply();

            }
        }

        boolean debugMode = true;
        globalServiceParams.put("debugMode", debugMode);

        // googlePlayLicenceKey
        if (globalConfig.has("googlePlayLicenceKey"))
        {
            // Stored only when present; setupConfigurationFetcher later copies it into the
            // external configuration map.
            String googlePlayLicenceKey = globalConfig.getString("googlePlayLicenceKey");
            globalServiceParams.put("googlePlayLicenceKey", googlePlayLicenceKey);
        }

        //
        // Step #2 - create service manger object with all the needed global configuration
        //
        ServiceManager.setup(activity, globalServiceParams);

        // Returns true even if a singleton already existed, in which case setup(Activity, Map)
        // ignored the map built here.
        return true;
    }

    /**
     * Copies ttpsdk/dex/<dexFile> from the assets into the app-private "dex" directory and wraps
     * it in a DexClassLoader that writes optimized output to "outdex". A copy failure is only
     * logged, and a loader over that path is still returned.
     */
    @NonNull
    private DexClassLoader createDexClassLocader(String dexFile) {
        // extract dex file
        File dexInternalStoragePath = new File(mGlobalParams.activity.getDir("dex", Context.MODE_PRIVATE),
                dexFile);
        try {
            // Copies in 8192-byte chunks until read returns a value of 0 or less.
            final int BUF_SIZE = 8 * 1024;
            BufferedInputStream bis = new BufferedInputStream(mGlobalParams.activity.getAssets()
                    .open("ttpsdk/dex/" + dexFile));
            OutputStream dexWriter = new BufferedOutputStream(
                    new FileOutputStream(dexInternalStoragePath));
            byte[] buf = new byte[BUF_SIZE];
            int len;
            while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
                dexWriter.write(buf, 0, len);
            }
            dexWriter.close();
            bis.close();
        } catch (Exception e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", Exception: " + e.getMessage());
        }
        // create Dex Class loader
        File optimizedDexOutputPath = mGlobalParams.activity.getDir("outdex", Context.MODE_PRIVATE);
        // The activity's class loader is the parent, so SDK interfaces such as Splash or Banners
        // resolve to the same classes the casts in this class use.
        return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(),
                optimizedDexOutputPath.getAbsolutePath(),
                null,
                mGlobalParams.activity.getClassLoader());
    }

    /**
     * With MULTI_DEX_SUPPORT false as declared, this always returns Class.forName(className) and
     * ignores the loader argument.
     */
    private Class<?> loadClass(String className, DexClassLoader dexClassLoader) throws ClassNotFoundException {
        return MULTI_DEX_SUPPORT && !mGlobalParams.debugMode ? dexClassLoader.loadClass(className) : Class.forName(className);
    }

    /**
     * Load a mediated ad provider class, from the monetization dex when multi dex is enabled.
     *
     * @param className - mediated ad provider class name
     * @return class
     * @throws ClassNotFoundException - in case when the class cannot be found.
     */
    public Class<?> loadAdProviderClass(String className) throws ClassNotFoundException {
        // Public entry for ad provider classes; with MULTI_DEX_SUPPORT false it resolves through
        // Class.forName, like loadClass.
        return MULTI_DEX_SUPPORT && !mGlobalParams.debugMode ? mMonetizationBannersDexClassLoader.loadClass(className) : Class.forName(className);
    }

    /**
     * Shows the pattern every createX method follows: find the implementation class by name, get a
     * declared constructor with the exact parameter types, make it accessible, construct, and cast
     * to the SDK interface. Each failure is logged and rethrown, so wire's catch block turns it
     * into a false result.
     */
    private void createNativeCampaign() throws Exception {
        Class<?> clsNativeCampaignImpl;
        try {
            clsNativeCampaignImpl = Class.forName("com.privotec.publishingsdk.psdknativecampaign.NativeCampaignImpl");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file splash.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorNativeCampaign;
        try {
            // getDeclaredConstructor matches these parameter types exactly. A constructor with a
            // different signature throws NoSuchMethodException, which is logged and rethrown.
            ctorNativeCampaign =  clsNativeCampaignImpl.getDeclaredConstructor(new Class[]{JSONObject.class, AppLifeCycleMgr.class, PublishingSDKAppInfo.class, ViewGroup.class});
            ctorNativeCampaign.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objNativeCampaign;
        try {
            // Needs wire to have set mAppLifeCycleMgr already; mBannersLayout may be the content
            // view that unityStart picked.
            objNativeCampaign = ctorNativeCampaign.newInstance(mNativeCampaignParams.config, mAppLifeCycleMgr, mGlobalParams.appInfo, mBannersLayout);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mNativeCampaign = (NativeCampaign)objNativeCampaign;
    }

    /**
     * Extracts splash.dex only under multi-dex outside debug mode, then builds SplashImpl. wire
     * gives the result to AppLifeCycleMgr.setSplash.
     */
    private void createSplash() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSplashDexClassLoader == null) {
            // extract dex file
            mSplashDexClassLoader = createDexClassLocader("splash.dex");
        }
        Class<?> clsSplash;
        try {
            clsSplash = loadClass("com.privotec.publishingsdk.splash.SplashImpl", mSplashDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file splash.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorSplash;
        try {
            ctorSplash =  clsSplash.getDeclaredConstructor(new Class[]{Activity.class,
                    AppLifeCycleMgr.class, String.class, JSONObject.class, Boolean.class, SplashDelegate.class});
            ctorSplash.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objSplash;
        try {
            // isUnityGameEngine is boxed to Boolean to match the Boolean.class parameter, and
            // mSplashDelegate is passed as the host set it, possibly null.
            objSplash = ctorSplash.newInstance(mGlobalParams.activity, mAppLifeCycleMgr, mGlobalParams.orientation,
                    mSplashParams.splashJsonConfig, mSplashParams.isUnityGameEngine, mSplashDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
        mSplash = (Splash)objSplash;
    }


    /**
     * Always loaded through Class.forName. mLocationMgr is passed as the LocationInternalDelegate
     * argument, so the location manager must be created first, as wire's nesting ensures.
     */
    private void createPromotionPageService() throws Exception {

        Class<?> clsPromotionPageService;
        try {
            clsPromotionPageService = Class.forName("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file monetization.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorPromotionPageService;
        try {
            ctorPromotionPageService =  clsPromotionPageService.getDeclaredConstructor(new Class[]{AppLifeCycleMgr.class,
                    Map.class, PublishingSDKAppInfo.class, WebViewDelegate.class, LocationInternalDelegate.class, InAppDelegate.class});
            ctorPromotionPageService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objPromotionPageService;
        try {
            objPromotionPageService = ctorPromotionPageService.newInstance(mAppLifeCycleMgr, mPromotionPageParams.config, mGlobalParams.appInfo, mWebViewDelegate, mLocationMgr, mInAppDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
        mPromotionPage = (InternalService) objPromotionPageService;

        // After construction the page is also registered as a "promotionPage" source on the
        // location manager.
        addSourceToLocationMgr("promotionPage", objPromotionPageService);

    }


    /**
     * Builds InterstitialsImpl with the language captured at this moment; setLanguage does not
     * update it later.
     */
    private void createInterstitialService() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");
        }

        Class<?> clsInterstitialsService;
        try {
            clsInterstitialsService = loadClass("com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file monetization.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorInterstitialsService;
        try {
            ctorInterstitialsService =  clsInterstitialsService.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class,
                    Map.class, AppLifeCycleMgr.class, String.class, LocationInternalDelegate.class});
            ctorInterstitialsService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objInterstitialsService;
        try {
            objInterstitialsService = ctorInterstitialsService.newInstance(mGlobalParams.appInfo, mInterstitialParams.config, mAppLifeCycleMgr, mGlobalParams.language, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        // The object is registered with the location manager as the "interstitial" source.
        addSourceToLocationMgr("interstitial", objInterstitialsService);

    }

    /**
     * The same loader pattern as interstitials, with a three-argument constructor that also takes
     * mLocationMgr as its LocationInternalDelegate.
     */
    private void createChartboostService() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");
        }

        Class<?> clsChartboostService;
        try {
            clsChartboostService = loadClass("com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file monetization.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorChartboostService;
        try {
            ctorChartboostService =  clsChartboostService.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class});
            ctorChartboostService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objChartboostService;
        try {
            objChartboostService = ctorChartboostService.newInstance(mGlobalParams.appInfo, mChartboostParams.config, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("chartboost", objChartboostService);
        // Also registered for lifecycle callbacks, which requires ChartboostImpl to implement
        // AppLifeCycleDelegate or this cast throws.
        mAppLifeCycleMgr.register((AppLifeCycleDelegate) objChartboostService);
    }

    /**
     * Calls LocationMgrImpl.addSource(String, Object) by reflection on mLocationMgr, because
     * addSource is not part of the LocationMgr interface used here. mLocationMgr must already
     * exist.
     */
    private void addSourceToLocationMgr(String sourceStr, Object source) throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");
        }

        Class<?> clsLocation;
        try {
            clsLocation = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Method addLocationToLocationMgr;
        try {
            // getDeclaredMethod finds addSource only if LocationMgrImpl declares it itself;
            // setAccessible allows a non-public method.
            addLocationToLocationMgr =  clsLocation.getDeclaredMethod("addSource", new Class[] { String.class, Object.class});
            addLocationToLocationMgr.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // An exception thrown inside addSource arrives wrapped in InvocationTargetException
            // and is rethrown to wire.
            addLocationToLocationMgr.invoke(mLocationMgr, sourceStr, source);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

    }

    /**
     * Creates the location manager that interstitial, chartboost and promotion page depend on. It
     * is given mDelegateSyncMgr for its DelegateSyncMgr parameter.
     */
    private void createLocationMgr() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");
        }

        Class<?> clsLocationService;
        try {
            clsLocationService = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> ctorLocationService;
        try {
            ctorLocationService =  clsLocationService.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, DelegateSyncMgr.class});
            ctorLocationService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }


        Object objLocationService;
        try {
            objLocationService = ctorLocationService.newInstance(mGlobalParams.appInfo, mLocationMgrParams.config, mAppLifeCycleMgr, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mLocationMgr = (LocationMgr) objLocationService;
    }

    /**
     * Builds the rewarded ads service from rewardedads.dex or the class path. The constructor
     * takes the keys map that setupRewardedAdsService enriched with store and appVersion.
     */
    private void createRewardedAdsService() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRewardedAdsDexClassLoader == null) {
            // extract dex file
            mRewardedAdsDexClassLoader = createDexClassLocader("rewardedads.dex");
        }

        Class<?> clsRewardedAdsService;
        try {
            clsRewardedAdsService = loadClass("com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl", mRewardedAdsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file rewardedads.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorRewardedAdsService;
        try {
            ctorRewardedAdsService =  clsRewardedAdsService.getDeclaredConstructor(new Class[]{RewardedAdsDelegate.class,
                    Map.class, Activity.class, AppLifeCycleMgr.class});
            ctorRewardedAdsService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objRewardedAdsService;
        try {
            // mDelegateSyncMgr fills the RewardedAdsDelegate parameter, so DelegateSyncMgr has to
            // implement that interface or newInstance throws IllegalArgumentException.
            objRewardedAdsService = ctorRewardedAdsService.newInstance(mDelegateSyncMgr, mRewardedAdsParams.keys, mGlobalParams.activity, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mRewardedAdsService = (RewardedAdsService)objRewardedAdsService;
    }

    /**
     * Builds the social game service with the leaderboard and achievement maps, and with
     * mDelegateSyncMgr standing in for its SocialGameDelegate.
     */
    private void createSocialGameService() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSocialGameDexClassLoader == null) {
            mSocialGameDexClassLoader = createDexClassLocader("socialgame.dex");
        }

        Class<?> clsSocialGameService;
        try {
            clsSocialGameService = loadClass("com.privotec.publishingsdk.socialgame.SocialGameServiceImpl", mSocialGameDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file socialgame.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorSocialGameService;
        try {
            ctorSocialGameService =  clsSocialGameService.getDeclaredConstructor(new Class[]{SocialGameDelegate.class,
                    Map.class, Map.class, Activity.class});
            ctorSocialGameService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objSocialGameService;
        try {
            objSocialGameService = ctorSocialGameService.newInstance(mDelegateSyncMgr, mSocialGameParams.mLeaderboard, mSocialGameParams.mAchievement, mGlobalParams.activity);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mSocialGameService = (SocialGameService)objSocialGameService;
        // Needs mConfigurationFetcher to be non-null. setupSocialGameService guarantees this by
        // throwing when the fetcher section is absent, and wire creates the fetcher earlier.
        mConfigurationFetcher.addConfigurationFetcherDelegate((ConfigurationFetcherDelegate) mSocialGameService);
    }

    /**
     * Creates two objects: ConfigurationFetcherImpl and the ExternalConfiguration service, which
     * is always loaded through Class.forName.
     */
    private void createConfigurationFetcherService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mConfigurationFetcherDexClassLoader == null) {
            // extract dex file
            mConfigurationFetcherDexClassLoader = createDexClassLocader("configurationfetcher.dex");
        }

        Class<?> clsConfigurationFetcherService;
        try {
            clsConfigurationFetcherService = loadClass("com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl", mConfigurationFetcherDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file configurationfetcher.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorConfigurationFetcherService;
        try {
            ctorConfigurationFetcherService =  clsConfigurationFetcherService.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class,
                    AppLifeCycleMgr.class, String.class, String.class, Map.class, String.class, String.class, String.class,
                    ConfigurationDelegate.class, JSONObject.class});
            ctorConfigurationFetcherService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objConfigurationFetcherService;
        try {
            // The argument order follows the constructor: language, store, the section map,
            // sdkVersion, gameEngine, orientation, the host's ConfigurationDelegate and the whole
            // psdk.json object.
            objConfigurationFetcherService = ctorConfigurationFetcherService.newInstance(mGlobalParams.appInfo, mAppLifeCycleMgr, mGlobalParams.language,
                    mGlobalParams.store, mConfigurationFetcherParams.config, mGlobalParams.sdkVersion, mGlobalParams.gameEngine,
                    mGlobalParams.orientation, mConfigurationDelegate, mConfigurationFetcherParams.localConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mConfigurationFetcher = (ConfigurationFetcher)objConfigurationFetcherService;

        Class<?> clsExtConfig;
        try {
            clsExtConfig = Class.forName("com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file configurationfetcher.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorExtConfig;
        try {
            ctorExtConfig = clsExtConfig.getDeclaredConstructor(new Class[]{Map.class});
            ctorExtConfig.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objExtConfiguration;
        try {
            // extConfig is null when psdk.json has no externalConfiguration section, and it is
            // passed as null in that case.
            objExtConfiguration = ctorExtConfig.newInstance(mConfigurationFetcherParams.extConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mExtConfiguration = (ExternalConfigurationService) objExtConfiguration;
    }

    /**
     * Builds BannersImpl from the shared monetization loader, with the layout and the language,
     * orientation and store values captured now.
     */
    private void  createBannersService() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
            mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");
        }

        // new banners
        Class<?> clsBanners;
        try {
            clsBanners = loadClass("com.privotec.publishingsdk.banners.BannersImpl", mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file banners.jar included in the project?");
            throw e;
       }
        Constructor<?> ctorBanners;
        try {
            ctorBanners =  clsBanners.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class,
                    AppLifeCycleMgr.class, ViewGroup.class, String.class, String.class,
                    String.class, BannersDelegate.class});
            ctorBanners.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objBannersService;
        try {
            // mDelegateSyncMgr goes in the BannersDelegate slot, and mBannersLayout is the host's
            // view or the content view chosen by unityStart.
            objBannersService = ctorBanners.newInstance(mGlobalParams.appInfo, mBannersParams.config,
                    mAppLifeCycleMgr, mBannersLayout, mGlobalParams.language, mGlobalParams.orientation,
                    mGlobalParams.store, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mBanners = (Banners)objBannersService;
    }


    /**
     * No dex loader is passed; with MULTI_DEX_SUPPORT false the class resolves through
     * Class.forName.
     */
    private void createSingular() throws Exception {

        Class<?> clsSingular;
        try {
            clsSingular = loadClass("com.privotec.publishingsdk.psdksingular.SingularImpl", null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file psdksingular.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorSingular;
        try {
            ctorSingular =  clsSingular.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class,
                    AppLifeCycleMgr.class});
            ctorSingular.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objSingular;
        try {
            objSingular = ctorSingular.newInstance(mGlobalParams.appInfo, mSingularParams.config, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mSingular = (PSDKSingular) objSingular;
    }

    /**
     * Builds the cross device persistency service with the host's delegate passed directly rather
     * than through DelegateSyncMgr.
     */
    private void createCrossDevicePersistency() throws Exception {

        Class<?> clsCDP;
        try {
            clsCDP = loadClass("com.privotec.publishingsdk.CrossDevicePersistency.CrossDevicePersistencyImpl", null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file psdkcdp.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorCDP;
        try {
            ctorCDP =  clsCDP.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class,
                    AppLifeCycleMgr.class, CrossDevicePersistencyDelegate.class, JSONObject.class});
            ctorCDP.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objCDP;
        try {
            // Turns the stored map back into a JSONObject, because the constructor takes JSON
            // while setup kept a map.
            JSONObject jsonObject = new JSONObject(mCrossDevicePersistencyParams.config);
            objCDP = ctorCDP.newInstance(mGlobalParams.appInfo, mAppLifeCycleMgr, mCrossDevicePersistencyDelegate, jsonObject);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mCrossDevicePersistency = (CrossDevicePersistency) objCDP;
    }

    /**
     * Builds the analytics service with the config map that setupAnalytics enriched with store,
     * version, language and the first-session flag.
     */
    private void  createAnalytics() throws Exception {

        Class<?> clsAnalytics;
        try {
            clsAnalytics = loadClass("com.privotec.publishingsdk.analytics.AnalyticsImpl", mAnalyticsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file psdkanalytics.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorAnalytics;
        try {
            ctorAnalytics =  clsAnalytics.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class,
                    AnalyticsDelegate.class, AppLifeCycleMgr.class});
            ctorAnalytics.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objAnalyticsService;
        try {
            objAnalyticsService = ctorAnalytics.newInstance(mGlobalParams.appInfo, mAnalyticsParams.config, mAnalyticsDelegate, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        // The same object is kept under two interfaces, so AnalyticsImpl must implement both
        // Analytics and AnalyticsExt.
        mAnalyticsExt = (AnalyticsExt)objAnalyticsService;
        mAnalytics = (Analytics)objAnalyticsService;

    }

    /**
     * Referrals only needs constructing with the activity and the tracking id; this method keeps
     * no reference to the instance.
     */
    private void createReferrals() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mReferralsDexClassLoader == null) {
            // extract dex file
            mReferralsDexClassLoader = createDexClassLocader("referrals.dex");
        }

        // new referrals
        Class<?> clsReferrals;
        try {
            clsReferrals = loadClass("com.privotec.publishingsdk.googleanalytics.Referrals", mReferralsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file psdkgoogleanalytics.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorReferrals;
        try {
            ctorReferrals =  clsReferrals.getDeclaredConstructor(new Class[]{Activity.class, String.class});
            ctorReferrals.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        try {
            // The activity comes from appInfo, and trackingId is the value setupReferrals read
            // from the section.
            ctorReferrals.newInstance(mGlobalParams.appInfo.getActivity(), mReferralsParams.trackingId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;

        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }


    }

    /**
     * The configuration argument is either the game level data map or the runtimeConfig map, as
     * chosen in wire.
     */
    private void createRuntimeConfig(StartupDelegate startupDelegate, Map<String, Object> configuration) throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null) {
            // extract dex file
            mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLocader("rtc_gld.dex");
        }

        // new RuntimeConfig
        Class<?> clsRuntimeConfig;
        try {
            clsRuntimeConfig = loadClass("com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl", mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file runtimeconfig.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorRuntimeConfig;
        try {
            ctorRuntimeConfig =  clsRuntimeConfig.getDeclaredConstructor(new Class[]{AppLifeCycleMgr.class, Map.class,
                    StartupDelegate.class, PublishingSDKAppInfo.class, String.class});
            ctorRuntimeConfig.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objRuntimeConfig;
        try {
            // Unlike most services, RuntimeConfigImpl receives the host's StartupDelegate
            // directly, not the DelegateSyncMgr.
            objRuntimeConfig = ctorRuntimeConfig.newInstance(mAppLifeCycleMgr, configuration, startupDelegate, mGlobalParams.appInfo, mGlobalParams.store);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mRuntimeConfig = (RuntimeConfig)objRuntimeConfig;

    }

    /**
     * Uses two steps: a no-argument constructor, then a reflective initialize call carrying store,
     * appInfo, the section map and mDelegateSyncMgr.
     */
    private void createDynamicAppExpansion() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mDynamicAppExpansionDexClassLoader == null) {
            // extract dex file
            mDynamicAppExpansionDexClassLoader = createDexClassLocader("dynamicappexpansion.dex");
        }

        Class<?> clsDynamicAppExpansionService;
        try {
            clsDynamicAppExpansionService = loadClass("com.privotec.publishingsdk.dynamicappexpansion.DynamicAppExpansionImpl", mDynamicAppExpansionDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file dynamicappexpansion.jar included in the project?");
            throw e;
        }

        Constructor<?> ctorDynamicAppExpansionService;
        try {
            ctorDynamicAppExpansionService =  clsDynamicAppExpansionService.getDeclaredConstructor();
            ctorDynamicAppExpansionService.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objDynamicAppExpansionService;
        try {
            objDynamicAppExpansionService = ctorDynamicAppExpansionService.newInstance();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method initDynamicAppExpansionService;
        try {
            initDynamicAppExpansionService = clsDynamicAppExpansionService.getDeclaredMethod("initialize", new Class[]{String.class,
                    PublishingSDKAppInfo.class, Map.class, DynamicAppExpansionDelegate.class});
            initDynamicAppExpansionService.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // mDelegateSyncMgr fills the DynamicAppExpansionDelegate parameter of initialize; an
            // exception inside initialize arrives wrapped in InvocationTargetException.
            initDynamicAppExpansionService.invoke(objDynamicAppExpansionService, mGlobalParams.store,
                    mGlobalParams.appInfo, mDynamicAppExpansionParams.config, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mDynamicAppExpansion = (DynamicAppExpansion)objDynamicAppExpansionService;
    }


    /**
     * Constructs GameLevelDataImpl with the activity as its Context, then calls its public
     * init(language, localBaseDir).
     */
    private void initializeGameLevelData() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null) {
            // extract dex file
            mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLocader("rtc_gld.dex");
        }

        // initialize GameLevelDataImpl
        Class<?> clsGameLevelData;
        try {
            clsGameLevelData = loadClass("com.privotec.publishingsdk.gld.GameLevelDataImpl", mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
            + ". is the file gameleveldata.jar included in the project?");
            throw e;
        }

        Constructor<?> ctorGameLevelData;
        try {
            ctorGameLevelData =  clsGameLevelData.getDeclaredConstructor(new Class[]{Context.class});
            ctorGameLevelData.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objGameLevelData;
        try {
            objGameLevelData = ctorGameLevelData.newInstance(mGlobalParams.activity);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method initGameLevelData;
        try {
            // getMethod finds only public methods, including inherited ones, so no setAccessible
            // call follows, unlike the getDeclaredMethod lookups elsewhere.
            initGameLevelData = clsGameLevelData.getMethod("init", new Class[]{String.class, String.class});
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // localBaseDir comes from the map as an Object; it must be a String or null, or invoke
            // throws IllegalArgumentException.
            initGameLevelData.invoke(objGameLevelData, mGlobalParams.language, mGameLevelDataParams.config.get("localBaseDir"));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mGameLevelData = (GameLevelData) objGameLevelData;

    }


    /**
     * Always loaded through Class.forName and built with the shallow key copy from setupCrashTool.
     */
    private void createCrashTool() throws Exception {

        Class<?> clsCrashTool;
        try {
            clsCrashTool = Class.forName("com.privotec.publishingsdk.crashTool.CrashToolImpl");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file psdkanalytics.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorCrahTool;
        try {
            ctorCrahTool =  clsCrashTool.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class,
                    String.class});
            ctorCrahTool.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objCrashTool;
        try {
            // The literal name passed here matches the psdk.json key of the section.
            objCrashTool = ctorCrahTool.newInstance(mGlobalParams.appInfo, mCrashMonitoringToolParams.keys, "crashMonitoringTool");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mCrashTool = (CrashTool) objCrashTool;
    }

    /**
     * Builds the AppsFlyer service with its key and purchase-tracking flag, and registers it with
     * nothing beyond the lifecycle manager it receives.
     */
    private void createAppsFlyer() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mAppsFlyerDexClassLoader == null) {
            mAppsFlyerDexClassLoader = createDexClassLocader("appsflyer.dex");
        }

        Class<?> clsAppsFlyer;
        try {
            clsAppsFlyer = loadClass("com.privotec.publishingsdk.appsflyer.AppsFlyerImpl", mAppsFlyerDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage()
                    + ". is the file psdkappsflyer.jar included in the project?");
            throw e;
        }
        Constructor<?> ctorAppsFlyer;
        try {
            // boolean.class is the primitive type; newInstance unboxes the Boolean argument to
            // match it.
            ctorAppsFlyer =  clsAppsFlyer.getDeclaredConstructor(new Class[]{PublishingSDKAppInfo.class, String.class, boolean.class, AppLifeCycleMgr.class});
            ctorAppsFlyer.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object objAppsFlyer;
        try {
            objAppsFlyer = ctorAppsFlyer.newInstance(mGlobalParams.appInfo, mAppsFlyerParams.key, mAppsFlyerParams.enablePurchaseTracking, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mAppsFlyer = (com.privotec.publishingsdk.services.AppsFlyer) objAppsFlyer;
    }

    // return true in case of success
    private boolean wire(final StartupDelegate startupDelegate, JSONObject config) {

        // A second call on a wired instance returns true without rebuilding anything or looking at
        // the new config.
        if(mWired)
        {
            return true;
        }
        // Set before any work; the catch block below clears it again so that a failed wiring can
        // be retried.
        mWired = true;

        // Takes the static delegates as they are at this moment; a delegate set later is not seen
        // by DelegateSyncMgr.
        mDelegateSyncMgr = new DelegateSyncMgr(mGlobalParams.appInfo, startupDelegate, mBannersDelegate, mWebViewDelegate, mRewardedAdsDelegate, mSocialGameDelegate, mLocationMgrDelegate, mDynamicAppExpansionDelegate);

        // global
        mAppLifeCycleMgr = new AppLifeCycleMgr(mDelegateSyncMgr, mGlobalParams.activity);
        // Uses sessionTime, restartTime and psdkReadyTimeout from the global section, or their
        // defaults of 300, 3600 and 8.
        mAppLifeCycleMgr.setConfigParams(mGlobalParams.sessionTime, mGlobalParams.restartTime, mGlobalParams.psdkReadyTimeout);
        mJSExecutor = new JSExecutor();
        mInAppPurchase = new InAppPurchaseInternal();

        mPsdkTimeManager = new PSDKTimeManager(mGlobalParams.appInfo);
        mAppLifeCycleMgr.register(mPsdkTimeManager);

        mLogger = new PublishingSDKAppLogger(mGlobalParams.store, mGlobalParams.appInfo);
        // The logger starts at level 0; setLogLevel works only after this point, since mLogger is
        // null before wire.
        mLogger.mLogLevel = 0;
        mAppLifeCycleMgr.register(mLogger);

        Utils.initAdvertisingId(mGlobalParams.appInfo.getActivity());

        try {
            // The splash is created first and handed to the lifecycle manager.
            if (mSplashParams != null) {
                Log.d(TAG, "create and initialize SplashImpl object");
                createSplash();
                mAppLifeCycleMgr.setSplash(mSplash);
            }


            // The fetcher is built before any service that registers on it, such as the social
            // game service.
            if (mConfigurationFetcherParams != null) {
                Log.d(TAG, "create and initialize ConfigurationFetcherImpl object");
                createConfigurationFetcherService();
            }

            // When game level data is enabled, RuntimeConfig gets the gameLevelData map and
            // GameLevelDataImpl is initialized after it. Otherwise RuntimeConfig is built from the
            // runtimeConfig map, and when neither section is included, neither object exists.
            if (mGameLevelDataParams != null) {
                Log.d(TAG, "create and initialize GameLevelDataImpl and RuntimeConfigImpl objects");
                // create RuntimeConfig
                createRuntimeConfig(startupDelegate, mGameLevelDataParams.config);

                // setup GameLevelDataImpl
                initializeGameLevelData();
            } else if (mRuntimeConfigParams != null) {
                Log.d(TAG, "create and initialize RuntimeConfigImpl object");
                createRuntimeConfig(startupDelegate, mRuntimeConfigParams.config);
            }
            // Built unconditionally. The last argument tells GlobalData whether rewarded ads
            // params were set up, and both JSON objects are read through mServiceManager, which
            // setup filled.
            mGlobalData = new GlobalData(mGlobalParams.appInfo, mGlobalParams.orientation, mAppLifeCycleMgr, mServiceManager.mExperimentJson, mServiceManager.mGlobalJson, (mRewardedAdsParams != null));
            mConsentInstructor = new ConsentInstructor(mServiceManager.mGlobalJson, mGlobalParams.appInfo);

            if (mAppsFlyerParams != null) {
                createAppsFlyer();
            }

            if (mCrashMonitoringToolParams != null) {
                Log.d(TAG, "create and initialize CrashMonitoringTool");
                createCrashTool();
            }

            // The purchaseValidation section is optional; without it an empty JSONObject is used
            // and PurchaseValidationImpl still gets created.
            JSONObject json;
            try {
                json = config.getJSONObject(PSDK_SERVICE_PARAM_PURCHASE_VALIDATION);
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse purchase validation config - " + e.toString());
                json = new JSONObject();
            }

            ConfigurationFetcherHelper PurchaseValidationConfig = new ConfigurationFetcherHelper(json, null, null);
            mPurchaseValidation = new PurchaseValidationImpl(mGlobalParams.appInfo, mGlobalParams.store, PurchaseValidationConfig.getMap());

            mUserData = new UserDataImpl();

			// Analytics comes after crash tool and purchase validation; until it exists,
			// getAnalytics hands out the no-op fake.
			if(mAnalyticsParams != null){
                Log.d(TAG, "create and initialize AnalyticsImpl object");
                createAnalytics();
            }

            if (mBannersParams != null) {
                Log.d(TAG, "create and initialize BannersImpl object");
                createBannersService();
            }

            // Interstitial, chartboost and promotion page are attempted only inside this branch,
            // because each needs mLocationMgr as a constructor argument or as the target of
            // addSource.
            if (mLocationMgrParams != null) {
                Log.d(TAG, "create and initialize LocationMgrImpl object");
                createLocationMgr();

                if (mInterstitialParams != null) {
                    Log.d(TAG, "create and initialize InterstitialsImpl object");
                    createInterstitialService();
                }

                if (mChartboostParams != null) {
                    Log.d(TAG, "create and initialize ChartboostImpl object");
                    createChartboostService();
                }

                if (mPromotionPageParams != null) {
                    Log.d(TAG, "create and initialize PromotionPageImpl object");
                    createPromotionPageService();
                }
            }

            if (mRewardedAdsParams != null)
            {
                Log.d(TAG, "create and initialize RewardedAdsImpl object");
                createRewardedAdsService();
            }

            // Must come after createConfigurationFetcherService, because the new service is
            // registered on the fetcher.
            if (mSocialGameParams != null)
            {
                Log.d(TAG, "create and initialize SocialGameImpl object");
                createSocialGameService();
            }
            if (mSingularParams != null)
            {
                createSingular();
            }

            if (mReferralsParams != null)
            {
                createReferrals();
            }

            if (mDynamicAppExpansionParams != null) {
                createDynamicAppExpansion();
            }

            if (mNativeCampaignParams != null) {
                createNativeCampaign();
            }

            if (mCrossDevicePersistencyParams != null) {
                createCrossDevicePersistency();
            }

        } catch (Exception e) {
            // Any failure, including reflection errors and RuntimeExceptions from constructors, is
            // logged and makes wire return false. Services created before the failure stay in
            // their fields, and mWired is cleared.
            Log.e(TAG,e.toString());
            mWired = false;
            return false;
        }

        // Reaching this point means every enabled service was created.
        return true;
    }

    /**
     * Null unless wire created RuntimeConfig from either the gameLevelData or the runtimeConfig
     * params.
     */
    public RuntimeConfig getRuntimeConfig() {
        return mRuntimeConfig;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public LocationMgr getLocationMgr() {
        return mLocationMgr;
    }

    /**
     * Returns the DelegateSyncMgr as an InternalService; it is null until wire runs.
     */
    public InternalService getDelegateSync() {
        return mDelegateSyncMgr;
    }

    /**
     * When analytics was not created, a no-op AnalyticsFake is made once and kept, so later
     * setLanguage calls reach the fake, which implements Language.
     */
    public Analytics getAnalytics() {
        if (null == mAnalytics)
        {
            Log.w(TAG, "analytics service was not initiated - a stub place holder will receive all analytics calls");
            mAnalytics = new AnalyticsFake();
        }
        return mAnalytics;
    }

    /**
     * A separate AnalyticsExtFake from the one getAnalytics makes, so the two getters can hand
     * back different stub objects.
     */
    public AnalyticsExt getAnalyticsExt() {
        if (null == mAnalyticsExt) {
            mAnalyticsExt = new AnalyticsExtFake();
        }
        return mAnalyticsExt;
    }

    public GameLevelData getGameLevelData() {
        return mGameLevelData;
    }

    /**
     * Null until wire runs.
     */
    public PublishingSDKAppLogger getLogger() {
        return mLogger;
    }

    public RewardedAdsService getRewardedAdsService() {
        return mRewardedAdsService;
    }

    public SocialGameService getSocialGameService()
    {
        return mSocialGameService;
    }

    public Banners getBanners() {
        return mBanners;
    }
    public ConfigurationFetcher getConfigurationFetcher() { return mConfigurationFetcher; }
    public DynamicAppExpansion getDynamicAppExpansion() {
        return mDynamicAppExpansion;
    }

    public CrashTool getCrashMonitoringToolService() {return mCrashTool;}

    public PurchaseValidation getPurchaseValidationService(){ return mPurchaseValidation; }

    public PSDKSingular getSingular(){ return mSingular; }

    public UserData getUserData(){ return mUserData; }

    public CrossDevicePersistency getCrossDevicePersistency(){ return mCrossDevicePersistency; }

    public ExternalConfigurationService getExtConfiguration(){ return mExtConfiguration; }

    /**
     * A stub that accepts every analytics call and does nothing. It also implements AnalyticsExt
     * and Language so that the casts in setLanguage work on it.
     */
    public class AnalyticsFake implements Analytics, AnalyticsExt, Language
    {

        @Override
        public void logEvent(long providerFilter, String eventID, JSONObject param, boolean withView) {

        }

        @Override
        public void endLogEvent(String eventID, Object param) {

        }

        @Override
        public void logComplexEvent(String eventID, JSONObject param) {

        }

        /**
         * Always reports that no engagement took place.
         */
        @Override
        public boolean requestEngagement(String event, JSONObject data) {
            return false;
        }

        @Override
        public void logEvent(String eventID, Map<String, String> params, boolean timed) {

        }

        @Override
        public void logEvent(long providers, String eventID, final JSONObject json, boolean mandatory, boolean isLevelSpecificEvent)
        {

        }


        @Override
        public void reportPurchase(String price, String currencyCode, String productIdentifier) {
            return;
        }

        @Override
        public void addExtras(JSONObject jsonObject) {

        }

        @Override
        public String getCustomerUserId() {
            return null;
        }

        @Override
        public String getFlurryAPIKey() {
            return null;
        }

        @Override
        public void reportPurchaseStatus(String price, String currencyCode, String productIdentifier, String status) {
            return;
        }

        @Override
        public void reportValidPurchase(String price, String currencyCode, String productIdentifier) {
            return;
        }

        @Override
        public void reportAttributionEvent(Map<String, String> parameters) {

        }

        @Override
        public void setLanguage(String language) {

        }
    }

    /**
     * A separate stub for getAnalyticsExt: its getters return null and its reports do nothing.
     */
    public class AnalyticsExtFake implements AnalyticsExt
    {
        @Override
        public String getCustomerUserId()
        {
            return null;
        }

        @Override
        public String getFlurryAPIKey()
        {
            return null;
        }

        @Override
        public void reportPurchaseStatus(String price, String currencyCode, String productIdentifier, String status)
        {
            return;
        }

        @Override
        public void reportValidPurchase(String price, String currencyCode, String productIdentifier)
        {
            return;
        }

        @Override
        public void reportAttributionEvent(Map<String, String> parameters)
        {

        }
    }

    /**
     * Disables the location manager and banners if they exist, casting each to
     * InternalDisableable. The flag is stored so that setup replays this on every later start.
     */
    public void purchaseAd(){
        if(null != mLocationMgr ){
            ((InternalDisableable)mLocationMgr).disable();
        }

        if(null != mBanners){
            mBanners.hide();
            ((InternalDisableable)mBanners).disable();
        }

        // Persisting the flag makes setup call purchaseAd again after each wire, so a rebuilt SDK
        // stays without ads.
        mLocalStorage.setBoolean("psdkPurchaseAd", true);
    }

    /**
     * Needs dynamic app expansion params; with them null this throws NullPointerException. The
     * "expansions" value is cast to a String map without checking its type.
     */
    public Map<String, String> getDynamicAppExpansionContentMap() {
        return (Map<String, String>) mDynamicAppExpansionParams.config.get("expansions");
    }


    public PSDKTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    /**
     * mGlobalData is assigned only in wire, so this needs a successful setup first. When singular
     * exists, it also logs "levelComplete" with {"level": level}; for example, level 5 gives
     * {"level":5}.
     */
    public void reportLevel(int level) {
            ((GlobalData)mGlobalData).reportLevel(level);
            if(null != mSingular){
                JSONObject json = new JSONObject();
                try {
                    json.put("level", level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSingular.logEvent("levelComplete",json);
            }
    }

    public InternalService getGlobalData() {
        return mGlobalData;
    }


    public InternalService getJSExecutor() {
        return mJSExecutor;
    }

    /**
     * Forwards to the host's unity sync delegate; without one it only logs an error.
     */
    public void unitySyncMessage(String methodName, String message) {
        if (mUnitySyncDelegate != null)
        {
            mUnitySyncDelegate.sendSyncMessage(methodName, message);
        }
        else
        {
            Log.e(TAG, "methodName - " + methodName + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");
        }
    }

    /**
     * Returns the delegate's reply, or null when no unity sync delegate was set.
     */
    public String unitySyncMessageWithReturn(String methodName, String message) {
        String result = null;

        if (mUnitySyncDelegate != null)
        {
            result = mUnitySyncDelegate.sendSyncMessageWithReturn(methodName, message);
        }
        else
        {
            Log.e(TAG, "methodName - " + methodName + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");
        }

        return result;
    }

    /**
     * Casts mGlobalData to GlobalData; requires wire to have run.
     */
    public GlobalData.Audience getAudience()
    {
        return ((GlobalData) mGlobalData).getAudience();
    }

    public InAppPurchase getInAppPurchase() {
        return mInAppPurchase;
    }

    /**
     * Goes through the singleton rather than this instance, so it fails when instance() returns
     * null.
     */
    public void setSceneName(String sceneName) {
        ((GlobalData) ServiceManager.instance().getGlobalData()).setSceneName(sceneName);
    }

    public InternalService getPromotionPage() {
        return mPromotionPage;
    }

    public NativeCampaign getNativeCampaign() {
        return mNativeCampaign;
    }

    public AppsFlyer getAppsFlyer() {
        return mAppsFlyer;
    }

    /**
     * Built unconditionally in wire from the global JSON, so it is non-null once wire has passed
     * that step.
     */
    public InternalService getConsentInstructor() {
        return mConsentInstructor;
    }
}
