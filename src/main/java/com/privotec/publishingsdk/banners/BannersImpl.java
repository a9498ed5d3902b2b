/*
 * Runs a banner-ad waterfall: a priority-ordered list of ad services, built from the
 * "bannersProviders" configuration with a house-ads service always appended last, is asked for ads
 * starting at index 0. Configuration changes arrive through onConfigurationUpdate, which re-reads
 * the timing flags and rebuilds the list when the provider array changes. show displays the first
 * ready service and starts requesting; the services report back through onBannerReady or
 * onBannerFailed, which either display the ad and arm a refresh timer or pass the request to the
 * next index. View work is posted to the activity's UI thread, the refresh timer is guarded by
 * synchronizing on this object, and lifecycle pause and resume stop and restart that timer.
 */
package com.privotec.publishingsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InternalDisableable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each ad service is initialized with this object as its callback target, and the configuration
 * object is built with it too, which is why the class implements both delegate interfaces
 * alongside the public Banners API.
 */
public class BannersImpl extends AppLifeCycleDelegate implements Banners, BannersInternalDelegate, BannersConfigurationDelegate, Language, InternalDisableable {

    protected final static String TAG = BannersImpl.class.getSimpleName();
    /**
     * Static, so the flag is shared by every instance; each constructor resets it. showAd sets it
     * and hide clears it, and onBannerReady and onBannerFailed do nothing while it is false.
     */
    protected static boolean mBannerIsShown = false;

    protected String mStore;
    protected PublishingSDKAppInfo mAppInfo;
    protected String mOrientation;
    protected BannersDelegate mDelegate;
    protected Timer mDisplayAdTimer;
    /**
     * Refresh interval in milliseconds, 30000 by default. Zero is kept only when a single "admob"
     * provider is configured, and then no refresh timer is armed from onBannerReady.
     */
    protected long mAdDisplayTime;
    /**
     * Set only by onPaused, and only when a refresh timer was pending; cleared by onResume, which
     * then restarts the timer.
     */
    protected boolean mBannersPaused;

    protected boolean mShowBannerAds;

    protected JSONArray mBannersProvidersConfiguration;

    /**
     * Index order is request priority: entries follow the configured provider order, and the
     * house-ads service is always the last element, which onBannerFailed relies on when it reads
     * index i + 1.
     */
    protected List<AdsService> mAdsServices;
    protected HouseAdsService mHouseAdsService;

    /**
     * True from the start of hide until its UI-thread part has run; a show runnable that reaches
     * the UI thread in that window does nothing.
     */
    protected boolean mHiding;

    protected int mAdHeight;
    protected ViewGroup mLayout;

    protected AdsService mCurrentlyShownAdsService;
    /**
     * A one-element array, so the same mutable holder is handed to every ad service created here;
     * the connectivity receiver writes index 0 and scheduleNewRequest reads it.
     */
    protected final boolean[] mConnectivity = new boolean[]{false};
    /**
     * Cleared by disable; from then on showAd always returns false, and nothing in this class sets
     * it back to true.
     */
    protected boolean mEnabled;
    /**
     * Taken from the first "admob" entry that has an "adKey"; addProvider falls back to it only
     * when the entry's own key is null.
     */
    protected String mLocalAdMobKey;

    protected BannersConfiguration mBannersConfiguration;

    protected BannersImpl() {}

    protected BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> publishersSettings, AppLifeCycleMgr appLifeCycleMgr, ViewGroup layout, String language, String orientation, String store, BannersDelegate delegate) {
        mEnabled = true;
        mHiding = false;
        mBannerIsShown = false;

        mBannersConfiguration = new BannersConfiguration(publishersSettings, appInfo, store, language, orientation, this);
        appLifeCycleMgr.register(this);
        appLifeCycleMgr.register(mBannersConfiguration);
        mStore = store;
        mDelegate = delegate;
        mAppInfo = appInfo;

        mOrientation = orientation;
        mAdDisplayTime = 30 * 1000;
        mBannersPaused = false;
        mLayout = layout;

        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
        // Starts empty, so the constructor's initAdsServices call builds a list with only the
        // house-ads service; the real providers are added once onConfigurationUpdateLoadWaterfall
        // sees a differing provider array.
        mBannersProvidersConfiguration = new JSONArray();

        // While the audience mode is still MIXED_UNKNOWN, only house ads are set up and no
        // connectivity receiver is registered; show also refuses to display anything in that mode.
        if (((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
            initLocalAdMobKey(publishersSettings);

            initAdsServices(false);
            initConnectivityManager();
        } else {

            initAdsServices(true);
        }

        Log.d(TAG, "PSDK FULL VERSION 4.10.0.0.11");
    }

    protected void initConnectivityManager() {

        // On every connectivity broadcast, the shared flag is recomputed from the current network
        // state and forwarded to the configuration object, so both see the same value.
        mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive( Context context, Intent intent ) {
                mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                mBannersConfiguration.onConnectivityStateChanged(mConnectivity[0]);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected void initAdsServices(boolean isMixed) {
        // Rebuilds mAdsServices from scratch each time, so this also serves as the reload step
        // after a configuration change.
        initializePriority(isMixed);

        // The height follows the computed size class: large gives 90, medium 60, and small or any
        // other value 50.
        switch (calculateBannerSize()) {
            case BannerSizeLarge:

                mAdHeight = 90;
                break;
            case BannerSizeMedium:

                mAdHeight = 60;
                break;
            case BannerSizeSmall:
            default:

                mAdHeight = 50;
                break;
        }

        // Services to drop are gathered first and removed after the loop, because removing from
        // mAdsServices while iterating it with for-each would throw
        // ConcurrentModificationException.
        List<AdsService> deleteAdsServices = new ArrayList<AdsService>();
        for (AdsService adsService : mAdsServices) {
            adsService.initialize(this, mBannersConfiguration, mAppInfo, createBlockingView(), mLayout);
            if (adsService instanceof RealAdsService) {
                RealAdsService adService = (RealAdsService)adsService;
                // A RealAdsService whose mAdsProviders is still null after initialize is removed
                // from the waterfall and its blocking view is not configured; other services keep
                // their place.
                if (adService.mAdsProviders == null) {
                    deleteAdsServices.add(adsService);
                } else {

                    adsService.getBlockingView().configureView(mBannersConfiguration);
                }
            } else {

                adsService.getBlockingView().configureView(mBannersConfiguration);
            }
        }

        mAdsServices.removeAll(deleteAdsServices);

        // The house ad is loaded on every rebuild, so the last fallback has content ready.
        loadHouseAds();
    }

    protected void loadHouseAds() {
        try {
            // A one-shot 500 ms timer; the task cancels its own Timer so the background thread
            // ends, then hands loadAd to the UI thread.
            final Timer houseAdsTimer = new Timer();
            houseAdsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    houseAdsTimer.cancel();
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHouseAdsService.loadAd();
                        }
                    });
                }
            }, 500);
        } catch (Exception e) {
            Log.e(TAG, "banners: initAdsServices exception: " + e.getMessage());
        }
    }

    protected Utils.BannerSize calculateBannerSize() {
        return Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
    }

    protected BlockingView createBlockingView() {
        return new BlockingView(mAppInfo.getActivity(), mLayout, mOrientation);
    }

    /**
     * Entries without "provider" are logged and skipped; a JSONException from any entry stops the
     * scan, leaving whatever key was found before it.
     */
    protected void initLocalAdMobKey(Map<String, Object> publishersSettings) {
        try {

            Object bannersProvidersObj = publishersSettings.get("bannersProviders");
            if (bannersProvidersObj != null && bannersProvidersObj instanceof JSONArray) {
                JSONArray bannersProviders = (JSONArray) bannersProvidersObj;
                for (int i = 0; i < bannersProviders.length(); i++) {
                    JSONObject item = bannersProviders.getJSONObject(i);
                    if (!item.has("provider")) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: " + "provider");
                    } else if (item.getString("provider").equalsIgnoreCase("admob") && item.has("adKey")) {
                        mLocalAdMobKey = item.getString("adKey");
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    /**
     * getRealMetrics, available from API 17, reports the full display size including system
     * decorations; older versions fall back to getMetrics.
     */
    protected DisplayMetrics getMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        else
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    /**
     * In mixed mode the provider loop is skipped, so the list holds only the house-ads service.
     */
    protected void initializePriority(boolean isMixed) {
        mAdsServices = new ArrayList<AdsService>();

        if (!isMixed) {
            if (mBannersProvidersConfiguration != null) {
                try {

                    for (int i = 0; i < mBannersProvidersConfiguration.length(); i++) {
                        JSONObject item = mBannersProvidersConfiguration.getJSONObject(i);
                        if (!item.has("provider")) {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: " + "provider");
                        } else {
                            String adKey = null;
                            if (item.has("adKey")) {
                                adKey = item.getString("adKey");
                            }

                            // Entries with a missing or empty "adKey" are ignored, so they take no
                            // place in the priority order.
                            if (adKey != null && !adKey.isEmpty()) {
                                addProvider(item.getString("provider"), adKey, item.optJSONObject("attributes"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
                }
            }
        }

        // The house-ads service is created only once and reused across rebuilds, then appended
        // after every provider.
        createHouseAdsService();
        mAdsServices.add(mHouseAdsService);
    }

    protected JSONArray createJSONArray(String jsonString) throws JSONException {
        return new JSONArray(jsonString);
    }

    protected void createHouseAdsService() {
        if (mHouseAdsService == null)
            mHouseAdsService = new HouseAdsService(mStore, mOrientation);
    }

    protected void addProvider(String providerStr, String adKey, JSONObject attributes) {

        // Providers that the consent instructor blocks are skipped silently.
        if (!((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).shouldBlock(providerStr)) {

            if (providerStr.equalsIgnoreCase("admob")) {

                // From initializePriority adKey is never null, so the local key is used only when
                // another caller passes null.
                String usedKey = adKey != null ? adKey : mLocalAdMobKey;
                mAdsServices.add(createAdMobAdsService(usedKey, attributes));

            } else if (providerStr.equalsIgnoreCase("aolone") || providerStr.equalsIgnoreCase("millennial")) {

                String analyticsName;
                // Both provider names use the same provider class; only the analytics name
                // differs, "aolOne" when the key contains ";" and "millennial" otherwise.
                if (adKey.contains(";")) analyticsName="aolOne";
                else analyticsName="millennial";

                mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders", analyticsName));

            } else if (providerStr.equalsIgnoreCase("inmobi")) {
                // For "inmobi" and "mopub", an exception while creating the service is logged and
                // that provider is left out of the waterfall.
                try {

                    mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.inmobi.InMobiAdsProviders", "inmobi"));
                } catch (Exception e) {
                    Log.e(TAG, "Inmobi banners was not initialized " + e.getMessage());
                }
            } else if (providerStr.equalsIgnoreCase("applovin")) {

                mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders", "applovin"));
            } else if (providerStr.equalsIgnoreCase("mopub")) {
                try {
                    mAdsServices.add(createRealAdsService(adKey, "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders", "mopub"));
                } catch (Exception e) {
                    Log.e(TAG, "mopub banners was not initialized " + e.getMessage());
                }
            } else {
                Log.e(TAG, "provider: " + providerStr + " is unknown");
            }
        }

    }

    protected RealAdsService createRealAdsService(String adKey, String className, String nameForAnalytics) {
        return new RealAdsService(mConnectivity, adKey, className, nameForAnalytics, mOrientation);
    }

    protected AdMobAdsService createAdMobAdsService(String adKey, JSONObject attributes) {
        return new AdMobAdsService(mConnectivity, adKey, "admob", mOrientation, attributes);
    }

    /**
     * start configuration delegate implementation
     */
    @Override
    public void onConfigurationUpdate() {
        Log.v(TAG, "banners: onConfigurationUpdate");

        // Flags and timing are read on the calling thread, while the list rebuild runs on the UI
        // thread; when called off the UI thread, the delegate below can be notified before the
        // rebuild has run.
        onConfigurationUpdateReadConfiguration();

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConfigurationUpdateLoadWaterfall();
            }
        });

        mDelegate.onBannerConfigurationUpdate();
    }

    protected void onConfigurationUpdateReadConfiguration() {
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
        if (!mShowBannerAds)
            hide();

        // The setting is in seconds: 45 gives 45000 ms, and -5 gives -5000, which the check below
        // replaces with 30000.
        mAdDisplayTime = mBannersConfiguration.getInt("adDisplayTime", 30) * 1000;

        // a display time of zero is kept only when admob is the single configured provider
        if (mAdDisplayTime <= 0) {
            if (mAdDisplayTime < 0 || !onlyAdMobIsConfigured()) {
                mAdDisplayTime = 30 * 1000;
            }
        }
    }

    protected void onConfigurationUpdateLoadWaterfall() {
        JSONArray prevBannersProvidersConfiguration = mBannersProvidersConfiguration;
        mBannersProvidersConfiguration = mBannersConfiguration.getJSONArray("bannersProviders");
        // A rebuild happens only when the arrays differ: both null means no change, exactly one
        // null counts as a change, and two arrays are compared with Utils.compareJsonArrays.
        if ((mBannersProvidersConfiguration != null || prevBannersProvidersConfiguration != null) && (mBannersProvidersConfiguration == null || prevBannersProvidersConfiguration == null || !Utils.compareJsonArrays(mBannersProvidersConfiguration, prevBannersProvidersConfiguration))) {
            // A banner that was on screen is hidden before the rebuild and shown again afterwards;
            // hide clears mBannerIsShown, so the later show does not stop at its already-shown
            // check.
            boolean showing = mCurrentlyShownAdsService != null;
            if (showing)
                hide();

            // The rebuild uses the current audience mode, so a mixed audience still gets a
            // house-ads-only list here.
            initAdsServices(((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN);

            for (AdsService adsService : mAdsServices) {
                adsService.getBlockingView().configureView(mBannersConfiguration);
                adsService.reloadConfiguration();
            }

            if (showing) {
                show();
            }
        }
    }

    /**
     * Counts entries that have a "provider" and a non-empty "adKey" and reports true only when
     * exactly one was counted and it is "admob". Example: one admob entry gives true; admob plus
     * mopub counts 2 and gives false. A JSONException keeps the counts reached so far.
     */
    public boolean onlyAdMobIsConfigured() {
        boolean result = false;
        Boolean isAdMob = false;

        int amountOfProviders = 0;
        String bannersProviders = mBannersConfiguration.getString("bannersProviders");
        if (bannersProviders != null) {
            try {

                JSONArray adsProviders = createJSONArray(bannersProviders);

                for (int i = 0; i < adsProviders.length(); i++) {

                    // Stops once a second usable provider (an entry with a non-empty adKey) has
                    // been counted: the answer is false then.
                    if (amountOfProviders > 1) {
                        return result;
                    }

                    JSONObject item = adsProviders.getJSONObject(i);
                    if (item.has("provider")) {
                        String adKey = null;
                        if (item.has("adKey")) {
                            adKey = item.getString("adKey");
                        }

                        if (adKey != null && !adKey.isEmpty()) {
                            amountOfProviders++;
                            String provider = item.getString("provider");

                            if (provider != null && provider.equalsIgnoreCase("admob")) {
                                isAdMob = true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (amountOfProviders == 1 && isAdMob) {
            result = true;
        }
        return result;
    }

    /**
     * * end configuration delegate implementation
     */

    @Override
    public boolean show() {

        // The checks run in this order: unknown audience, banners switched off, already shown
        // (returns true), a visible location view, then a playing rewarded ad. When all pass it
        // returns true at once, before anything is actually displayed.
        if (((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "banners: show, Age was not set - will not show banners.");
            return false;
        }

        Log.v(TAG, "banners: show");

        if (!mShowBannerAds) {
            Log.v(TAG, "banners: show return false because mShowBannerAds: false");
            return false;
        }

        if (mBannerIsShown) {
            Log.v(TAG, "banners: show return true because banners is already shown");
            return true;
        }

        if (ServiceManager.instance() != null) {
            if (ServiceManager.instance().getLocationMgr() != null && ServiceManager.instance().getLocationMgr().isViewVisible()) {
                Log.v(TAG, "banners: show return false because a location is visible !");
                return false;
            } else if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
                Log.v(TAG, "banners: show return false because a rewarded ad is playing !");
                return false;
            }
        }

        // On the UI thread, whatever is ready now is displayed, and a fresh request starts at the
        // top of the waterfall.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mHiding) {
                    displayAd();
                    requestNewAd(0);
                }
            }
        });

        return true;
    }

    protected void requestNewAd(int idx) {
        if (!mBannersPaused && mAdsServices != null) {
            Log.v(TAG, "banners: requestNewAd, idx: " + idx);
            // An index past the end is ignored without logging.
            if (idx < mAdsServices.size()) {
                AdsService adsService = mAdsServices.get(idx);
                adsService.requestNewAd();

            }
        } else {
            Log.d(TAG, "Banners in pause state, not requesting new ad !");
        }
    }

    protected void scheduleNewRequest() {
        // While paused, any pending timer is cancelled and nothing is scheduled.
        if (mBannersPaused) {
            synchronized (this) {
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }
            }
        } else {
            Log.v(TAG, "banners: scheduleNewRequest");
            // With a zero display time the next ad is requested immediately when online. When
            // offline, a one-off 30 s timer is used; it is stored in mDisplayAdTimer, so hide and
            // onPaused can cancel it.
            if (mAdDisplayTime == 0) {
                if (mConnectivity[0]) {
                    requestNewAd(0);
                } else {
                    synchronized (this) {
                        mDisplayAdTimer = new Timer();
                        runTimerToRequestNewAd(mDisplayAdTimer, 30 * 1000);
                    }
                }
            } else {
                // Any pending timer is cancelled before a new one-shot timer for mAdDisplayTime is
                // armed, so at most one refresh is pending at a time.
                synchronized (this) {

                    if (mDisplayAdTimer != null) {
                        mDisplayAdTimer.cancel();
                        mDisplayAdTimer = null;
                    }

                    mDisplayAdTimer = new Timer();
                    runTimerToRequestNewAd(mDisplayAdTimer, mAdDisplayTime);
                }
            }
        }
    }

    /**
     * The task cancels its own timer to end its thread and then requests from index 0 on the UI
     * thread. Timer.schedule throws if the timer has already been cancelled; any such exception is
     * only logged.
     */
    protected void runTimerToRequestNewAd(final Timer timer, long delay) {
        try {

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestNewAd(0);
                        }
                    });
                }
            }, delay);
        } catch (Exception e) {
            Log.e(TAG, "banners: runTimerToRequestNewAd exception: " + e.getMessage());
        }
    }

    /**
     * Walks the list in priority order and stops at the first service that is ready and actually
     * shows; if none does, including house ads, only a warning is logged.
     */
    protected void displayAd() {
        Log.v(TAG, "banners: displayAd");

        if (mAdsServices != null) {
            for (AdsService adsService : mAdsServices) {
                if (adsService.isReady()) {
                    Log.v(TAG, "banners: displayAd, " + adsService.getName() + ", is ready");
                    if (showAd(adsService)) {
                        Log.v(TAG, "banners: displayAd return true, showing: " + adsService.getName());
                        return;
                    } else {
                        Log.v(TAG, "banners: displayAd, failed to show: " + adsService.getName());
                    }
                } else {
                    Log.v(TAG, "banners: displayAd, " + adsService.getName() + " is not ready.");
                }
            }
            Log.w(TAG, "house ads failed to show");
        }
    }

    @Override
    public void hide() {
        // mBannerIsShown is cleared synchronously at the end, so isShown reports false at once,
        // while the view is removed later on the UI thread.
        mHiding = true;
        Log.v(TAG, "banners: hide");

        synchronized (this) {
            if (mDisplayAdTimer != null) {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }

        // The delegate is told about the hide only if a service was actually on screen.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "banners: synced hide");
                if (mCurrentlyShownAdsService != null) {
                    mCurrentlyShownAdsService.hide();
                    mDelegate.onBannerHidden();
                    mCurrentlyShownAdsService = null;
                }

                mHiding = false;
            }
        });
        mBannerIsShown = false;
    }

    @Override
    public boolean isBlockingViewNeeded() {
        // Only landscape can need a blocking view, and the decision comes from the first service
        // in the list, the house-ads service when no provider survived.
        if (mOrientation.compareToIgnoreCase("landscape") == 0) {
            return (mBannersConfiguration.getBool("showBannerAds", true) && mAdsServices.get(0).getBlockingView().showBlockingAdsView());
        }
        return false;
    }

    @Override
    public void setLanguage(String language) {
        mBannersConfiguration.setLanguage(language);
    }

    @Override
    public float getAdHeight() {
        return mAdHeight;
    }

    @Override
    public void onBannerReady(final AdsService adsService) {
        Log.v(TAG, "banners: onBannerReady: " + adsService.getName());

        // Ready callbacks are ignored unless banners are shown and not paused. showAd runs
        // directly on the UI thread and is posted there otherwise.
        if (mBannerIsShown && !mBannersPaused) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                showAd(adsService);
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAd(adsService);
                    }
                });
            }

            // With a zero display time no refresh timer is armed here.
            if (mAdDisplayTime > 0) {
                scheduleNewRequest();
            }
        }
    }

    protected boolean showAd(AdsService adsService) {

        // While disabled, every call falls through to return false.
        if (mEnabled) {
            Log.v(TAG, "banners: showAd " + adsService.getName());
            // Showing the service that is already on screen only logs another impression and
            // reports success.
            if (mCurrentlyShownAdsService == adsService) {
                Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
                adsService.logAnalytics("Ad Impression");
                return true;
            }

            if (adsService.show()) {
                adsService.logAnalytics("Ad Impression");

                Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown");

                // The delegate hears onBannerShown only on the change from not shown to shown, not
                // on each ad swap.
                if (!mBannerIsShown) {
                    mBannerIsShown = true;
                    Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown, notify application");
                    mDelegate.onBannerShown();
                }

                // The previous service is hidden after the new one is shown, so the slot is
                // replaced rather than left empty in between.
                if (mCurrentlyShownAdsService != null) {
                    Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
                    mCurrentlyShownAdsService.hide();
                }

                mCurrentlyShownAdsService = adsService;
                return true;
            } else {

                // When house ads cannot show and "houseAdsMode" is "disable", banners are still
                // flagged as shown, so the ready and failed callbacks, which require that flag,
                // keep the waterfall running.
                if (adsService == mHouseAdsService) {
                    String houseAdsMode = mBannersConfiguration.getString("houseAdsMode");
                    if (houseAdsMode != null && houseAdsMode.compareToIgnoreCase("disable") == 0 && !mBannerIsShown) {
                        mBannerIsShown = true;
                        mDelegate.onBannerShown();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBannerFailed(final AdsService adsService) {
        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName());
        // A failed house ad just schedules the next attempt. For a provider, its index is found
        // and the request moves one step down; a service no longer in the list (after a rebuild)
        // triggers nothing.
        if (mBannerIsShown && !mBannersPaused) {
            if (adsService == mHouseAdsService) {
                scheduleNewRequest();
            } else {
                for (int i = 0; i < mAdsServices.size(); i++) {
                    AdsService adsServiceToCompare = mAdsServices.get(i);

                    if (adsServiceToCompare == adsService) {

                        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName() + ", try to shown next ad, idx: " + (i + 1));
                        // Reading i + 1 relies on house ads being last: any provider found in the
                        // list has a successor. Example: with [admob, mopub, house], admob failing
                        // at 0 requests index 1, and mopub failing at 1 shows house ads and
                        // schedules a refresh.
                        AdsService nextAdsService = mAdsServices.get(i + 1);
                        if (nextAdsService == mHouseAdsService) {
                            Log.v(TAG, "banners: no ad is ready, show house ads");

                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                showHouseAdsOnUiThread();
                            } else {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHouseAdsOnUiThread();
                                    }
                                });
                            }
                            scheduleNewRequest();
                        } else {
                            final int nextIdx = i + 1;
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestNewAd(nextIdx);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * The application is told the banner failed only when even the house ad could not be shown.
     */
    protected void showHouseAdsOnUiThread() {
        if (!showAd(mHouseAdsService)) {
            mDelegate.onBannerFailed();
        }
    }

    @Override
    public boolean isShown() {
        return mBannerIsShown;
    }

    @Override
    public boolean isActive() {
        return mBannersConfiguration.getBool("showBannerAds", true);
    }

    @Override
    public boolean isAlignedToTop() {
        return mBannersConfiguration.getBool("showAdsAtTop", false);
    }

    @Override
    public boolean shouldScaleScene() {
        // Scaling needs both banners to be enabled and "scaleScene" to be set.
        return mBannersConfiguration.getBool("showBannerAds", true) && mBannersConfiguration.getBool("scaleScene", false);
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object lastOnPausedInstance) {
        // The house-ads service is always resumed; the refresh timer is restarted only if onPaused
        // actually marked banners as paused.
        mHouseAdsService.onResume();
        if (mBannersPaused) {
            mBannersPaused = false;
            scheduleNewRequest();
        }
    }

    @Override
    public void onPaused() {
        mHouseAdsService.onPaused();
        // Paused is recorded only when a timer was pending, so pausing with no timer armed leaves
        // requests and callbacks active.
        synchronized (this) {
            if (mDisplayAdTimer != null) {
                mBannersPaused = true;
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }
    }

    @Override
    public void disable() {
        // Only the display step is blocked; requests, timers and callbacks keep running.
        mEnabled = false;
    }
}
