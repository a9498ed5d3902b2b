/*
 * Manages promotion pages for named locations. For each location it builds a request URL from
 * configuration, screen size, session and experiment data, downloads the page JSON or falls back
 * to the cached content.json, and lets the PromotionPage fetch its resources. On success it copies
 * the skin into a per-location folder, saves content.json and marks the location ready. A
 * single-thread executor runs downloads in submission order, and mReadyLocations, guarded by
 * synchronizing on this object, records which locations can be shown. Show, close, lifecycle,
 * connectivity and configuration callbacks move locations in and out of that set and trigger
 * reloads, and a weighted random mode with a stored expiry is added to requests once selected.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchaseUpdatedInternal;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the promotion-page source and as the LocationInternalDelegate for the pages it creates
 * in downloadPromotionPage, so page load and show events come back here before being forwarded to
 * mDelegate.
 */
public class PromotionPageImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate, InAppPurchaseUpdatedInternal, InternalService {

    public static final String CONFIG_KEY_PROMO_PAGE_MODES = "modes";
    public static final String CONFIG_KEY_PROMO_PAGE_EXPIRY = "expiry";
    public static final String CONFIG_KEY_PROMO_PAGE_MODE = "mode";
    public static final String CONFIG_KEY_PROMO_PAGE_MODE_INFO = "modeInfo";

    /**
     * Pattern used to parse both the stored and the configured mode expiry, for example a
     * timestamp ending in a numeric zone offset such as +0000.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Single worker thread, so queued downloadPromotionPages runs never overlap and cleanUp after
     * a configuration fetch starts only once the downloads queued before it have run.
     */
    protected ExecutorService mExecutionPool;
    protected PublishingSDKFileUtils mFileUtils;
    protected InAppDelegate mInAppDelegate;
    protected PromotionPageWebView mWebView;
    /**
     * Remembers the web view's back-button state after close() drops the web view, so
     * isClosedByBackButton can still answer.
     */
    protected boolean mClosedByBackButton;
    /**
     * Locations whose content.json and skin are saved on disk and that may be shown; read and
     * written inside synchronized(this) blocks.
     */
    protected Set<String> mReadyLocations;
    /**
     * Every known location mapped to its page object; entries are replaced on each download and
     * are not removed when a location fails.
     */
    protected Map<String, PromotionPage> mLocations;
    protected Map<String, Object> mLocationsSync;
    protected LocationInternalDelegate mDelegate;
    /**
     * True from the moment show starts opening a page until onClosed, so a second show call
     * returns true without opening another page.
     */
    protected boolean mShown;
    protected PublishingSDKAppInfo mAppInfo;
    protected String mCacheDir;
    protected WebViewDelegate mWebViewDelegate;
    protected ConfigurationFetcherHelper mConfigurationFetcher;
    protected String mStore;
    protected boolean mOpenOnNewActivity;
    protected String mServerDomain;
    protected AdUnitMgr mAdUnitMgr;
    protected String mMode;
    /**
     * Set on a new session or app restart so onConnectivityChanged does nothing until
     * onConfigurationFetched clears it.
     */
    protected boolean mWaitForConfigurationFetched;
    protected static final String TAG = PromotionPageImpl.class.getSimpleName();
    /**
     * ETags from the latest download per location, held in memory until onLocationLoaded has saved
     * the content and can persist them.
     */
    private Map<String, String> mEtags;

    protected PromotionPageImpl() {
        super();
    }

    public PromotionPageImpl(AppLifeCycleMgr appLifeCycleMgr, Map<String, Object> config, PublishingSDKAppInfo appInfo, WebViewDelegate webViewDelegate, LocationInternalDelegate delegate, InAppDelegate inAppDelegate) {
        super(appInfo);
        mInAppDelegate = inAppDelegate;
        mShown = false;
        mAppInfo = appInfo;
        // Root of the per-location folders; skins are read from its skins/ subfolder and each
        // location gets its own subfolder with content.json.
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mDelegate = delegate;
        mWebViewDelegate = webViewDelegate;
        mFileUtils = new PublishingSDKFileUtils();
        mReadyLocations = new HashSet<>();
        mLocations = new HashMap<>();
        mLocationsSync = new HashMap<>();
        mEtags = new HashMap<>();
        mConfigurationFetcher = new ConfigurationFetcherHelper(config, "promotionPage", this);
        mStore = mConfigurationFetcher.getString("store");
        mOpenOnNewActivity = mConfigurationFetcher.getBool("openOnNewActivity", false);
        mServerDomain = mConfigurationFetcher.getString("serverDomain", "gateway.promotions.example");
        // Registering here is what delivers the onResume and onStop callbacks below.
        appLifeCycleMgr.register(this);
        mClosedByBackButton = false;
        mAdUnitMgr = new AdUnitMgr(mAppInfo, mInAppDelegate);
        // A single thread keeps downloads for the same location from running concurrently with
        // each other.
        mExecutionPool = Executors.newSingleThreadExecutor();

    }

    /**
     * Gets the JSON for one location, from the server when fetch is true or from cache otherwise,
     * parses it into a new PromotionPage and starts its resource download. Success and failure
     * come back through onLocationLoaded and onLocationFailed.
     */
    public void downloadPromotionPage(String location, boolean fetch) {
        String ppJsonString = null;

        if (fetch) {
            String orientation = mConfigurationFetcher.getString("orientation");
            int origWidth = getDeviceWidth();
            int origHeight = getDeviceHeight();
            int width = origWidth;
            int height = origHeight;

            // Portrait makes width the smaller side and landscape the larger. For example, a
            // device reporting 800 by 400 sends width 400 and height 800 in portrait, and 800 by
            // 400 in landscape. Any other value sends the sizes unchanged.
            switch (orientation) {
                case "portrait": {
                    width = origWidth < origHeight ? origWidth : origHeight;
                    height = origHeight > origWidth ? origHeight : origWidth;
                    break;
                }
                case "landscape":
                    width = origWidth > origHeight ? origWidth : origHeight;
                    height = origHeight < origWidth ? origHeight : origWidth;
                    break;
                default:
                    Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
                    break;
            }

            StringBuilder url = new StringBuilder();
            // Path is store, app id and location, followed by query parameters for orientation, dp
            // size, SDK and OS version, profile and session number.
            url.append(mServerDomain).append("/rest/promotions/").append(mConfigurationFetcher.getString("store")).append("/").append(mAppInfo.getAppId()).append("/").append(location).append("/").append("?orientation=").append(orientation).append("&deviceWidth=").append(width).append("&deviceHeight=").append(height).append("&psdkVersion=").append(ServiceManager.PSDK_VERSION_VALUE).append("&osVersion=").append(Build.VERSION.SDK_INT).append("&profileId=").append((((GlobalData) ServiceManager.instance().getGlobalData()).getProfileId()))
            .append("&sessionNumber=").append(ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());

            // Mode is set by updateMode and appears only after a lottery or a still-valid stored
            // mode.
            if (mMode != null) {
                url.append("&mode=").append(mMode);
            }

            String experimentId=((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getId();
            String experimentGroup=((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();

            if(experimentId!=null){
                url.append("&experimentId=").append(experimentId);
            }

            if(experimentGroup!=null){
                url.append("&experimentGroup=").append(experimentGroup);
            }

            LocalStorage localStorage = getLocalStorage();
            // The ETag is stored only after a page was saved to disk, so the conditional header is
            // sent only when a cached content.json exists for this location.
            String eTag = localStorage.getString("ETag-" + location);
            Map<String, String> headers = null;
            if (eTag != null) {
                headers = new HashMap<>(1);
                headers.put("If-None-Match", eTag);
            }
            HttpConnector connector = getConnector();
            ppJsonString = connector.startDownload(url.toString(), headers);
            // The new ETag is kept in memory and is persisted only once onLocationLoaded has
            // written the matching content.
            eTag = connector.getHeader("ETag");
            if (eTag != null) {
                mEtags.put(location, eTag);
            }
        }

        // A null download result, whether from fetch being false or from the connector, falls back
        // to the content.json saved by an earlier onLocationLoaded.
        if (ppJsonString == null) {
            ppJsonString = mFileUtils.getStringFromFile(mCacheDir + location + "/" + "content.json");
        }

        if (ppJsonString == null) {
            Log.e(TAG, "promotion page for location - " + location + " was not found remotely or locally - will not display for this location.");
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
        } else {
            PromotionPage pp = createPromotionPage(mAppInfo, this, mAdUnitMgr);
            // The page is put into the map before parsing, so a parse failure still leaves this
            // new, unparsed page registered for the location.
            mLocations.put(location, pp);

            try {
                if (!pp.fromJson(new JSONObject(ppJsonString))) {
                    throw new JSONException("fromJson failed");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse content.json for location - " + location + ". will not display this location. Exception - " + e.getMessage());
                onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
                return;
            }

            // Avoids replacing the resources of the page currently on screen; the new page object
            // stays in the map without downloading.
            if (mWebView != null && mWebView.isDisplayed() && mWebView.getLocation().equals(location)) {
                Log.w(TAG, "location - " + location + " - was asked to download but is already displayed on screen. will not download.");
            } else {
                pp.startDownload(location);
            }
        }
    }

    /**
     * Moves sessionStart to the front and keeps the others in their given order. For example, [a,
     * sessionStart, b] becomes [sessionStart, a, b]. Locations already ready are not downloaded
     * again but are reported as loaded.
     */
    protected void downloadPromotionPages(ArrayList<String> locations, boolean fetch) {

        ArrayList<String> orderedList = new ArrayList<>();

        if (locations.contains("sessionStart")) {
            orderedList.add("sessionStart");
        }

        for (String location : locations) {
            if (!location.equals("sessionStart")) {
                orderedList.add(location);
            }
        }

        for (String location : orderedList) {
            if (!mReadyLocations.contains(location)) {
                downloadPromotionPage(location, fetch);
            } else {
                // Calling onLocationLoaded again rewrites content.json and reports the location to
                // mDelegate again.
                onLocationLoaded(location, this);
            }
        }
    }

    @Override
    public void onStop(){
        // Closing on stop records the back-button state and releases the web view.
        close();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        Log.e(TAG, "PromotionPageImpl::onResume");
        // A copy is iterated so that onLocationFailed and onLocationLoaded can change
        // mReadyLocations during the loop.
        Set<String> copyReadyLocations;
        synchronized (this) {
            copyReadyLocations = new HashSet<>(mReadyLocations);
        }

        for (String readyLocation : copyReadyLocations) {
            // Files may have been removed while the app was in the background, so each ready
            // location is checked against disk.
            if (!verifyPromotionPageOnDisk(readyLocation)) {
                Log.e(TAG, "PromotionPageImpl::onResume location appears ready - " + readyLocation + " although resources for this location are missing. failing location.");
                onLocationFailed(readyLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            }
            PromotionPage pp = mLocations.get(readyLocation);

            // Uses the strict readiness check; a page that fails it is treated as used and removed
            // from the ready set.
            if (pp != null && pp.isLocationReady()) {
                onLocationLoaded(readyLocation, this);
            }
            else {
                onLocationFailed(readyLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
            }
        }

        // A new session or restart waits for a fresh configuration, whose callback clears the
        // ready set and downloads every location, and drops the previous session's sessionStart
        // page.
        if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP || resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) {
            mWaitForConfigurationFetched = true;

            if (mLocations != null) {
                PromotionPage pp = mLocations.get("sessionStart");
                if (pp != null) {
                    Log.e(TAG, "PromotionPageImpl::onResume - removing sessionStart");
                    onLocationFailed("sessionStart", PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION, this);
                }
            }

        } else {

            // Otherwise only locations that are not ready are downloaded again, with the key
            // snapshot taken under the same lock as the ready set.
            final ArrayList<String> locations = new ArrayList<>();
            synchronized (this) {
                if (mLocations != null) {
                    for (String location : mLocations.keySet()) {

                        if (mReadyLocations != null) {
                            if (!mReadyLocations.contains(location)) {
                                locations.add(location);
                            }
                        } else {
                            locations.add(location);
                        }
                    }
                }
            }
            mExecutionPool.submit(new Runnable() {
                @Override
                public void run() {
                    downloadPromotionPages(locations, true);
                }
            });
        }
    }

    @Override
    public boolean show(final String location) {
        boolean result = false;
        Log.e(TAG, "PromotionPageImpl::show - " + location);

        // Showing requires a network connection, the enabled flag inherited from Source, and a
        // location that passes isLocationReady.
        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            if (!mEnabled) {
                Log.e(TAG, "show failed, PromotionPage service is disabled");
            } else if (mShown) {
                result = true;
            } else if (isLocationReady(location)) {
                final PromotionPage pp = mLocations.get(location);

                if (pp == null) {
                    Log.e(TAG, "show failed, location '" + location + "' is unknown");
                } else {
                    final String promotionPageUrl = pp.getPromotionPagePath();
                    // The web view is created on the calling thread but opened on the UI thread.
                    // The null check inside the runnable covers close() having cleared mWebView
                    // before the runnable runs.
                    mWebView = getWebView(pp);
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView != null) {
                                mWebView.openUrl(promotionPageUrl, mAppInfo.getActivity(), mStore, location, mConfigurationFetcher.getBool("sendIDFA", true), mOpenOnNewActivity, mMode, pp.getQueryInfo());
                            } else {
                                mShown = false;
                                mDelegate.onShowFailed(location, PromotionPageImpl.this);
                            }
                        }
                    });
                    // Set before the UI runnable has run, so a show failure inside it resets the
                    // flag afterwards.
                    mShown = true;
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isLocationReady(String location) {
        boolean result = false;
        Log.e(TAG, "PromotionPageImpl::isLocationReady - " + location);

        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            synchronized (this) {
                if (mReadyLocations.contains(location)) {
                    PromotionPage pp = mLocations.get(location);
                    if (mEnabled && pp != null && pp.isLocationReadyWeak()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean close() {
        if (mWebView != null) {
            mClosedByBackButton = mWebView.isClosedByBackButton();
            mWebView.closeWebView();
            mWebView = null;
        }
        return true;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {

        Set<String> ppLocations = locations.get("promotionPage");

        if (ppLocations != null && mEnabled) {
            synchronized (this) {
                // Obsolete locations are only removed from the ready set and reported; they stay
                // in mLocations, so later full reloads still include them.
                for (String internalLocation : mLocations.keySet()) {
                    if (!ppLocations.contains(internalLocation)) {
                        Log.v(TAG, "location - " + internalLocation + " - does not exist anymore so it will not be displayed");
                        onLocationFailed(internalLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_OBSOLETE_ERROR, this);
                    }
                }

                for (String location : ppLocations) {
                    if (!mLocations.keySet().contains(location)) {
                        // Placeholders are created with mDelegate as their delegate, while
                        // downloadPromotionPage later replaces them with pages whose delegate is
                        // this object.
                        mLocations.put(location, createPromotionPage(mAppInfo, mDelegate, mAdUnitMgr));
                    }
                }
            }
        }
    }

    @Override
    public Set<String> getLocations() {
        // Returns the live key set of mLocations rather than a copy.
        return mLocations.keySet();
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        Log.e(TAG, "PromotionPageImpl::onConfigurationFetched");
        mWaitForConfigurationFetched = false;
        updateMode();
        final ArrayList<String> promotionPagesToDownload = new ArrayList<>(mLocations.keySet());
        synchronized (this) {
            // Clearing the ready set forces downloadPromotionPages to download every location
            // instead of reporting cached ones as loaded.
            mReadyLocations.clear();
        }

        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(promotionPagesToDownload, true);
                // Runs after all downloads on the worker thread, so cleanUp sees the page objects
                // created by this round.
                cleanUp();
            }
        });
    }

    @Override
    public void onConnectivityChanged() {
        if (!mWaitForConfigurationFetched) {
            if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                mConnectivity[0] = true;

                mExecutionPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        downloadPromotionPages(new ArrayList<>(mLocations.keySet()), true);
                    }
                });
            } else {
                mConnectivity[0] = false;
                synchronized (this) { // report every ready location as failed due to the lost connection
                    for (String location : mReadyLocations) {
                        // This calls mDelegate directly, so the locations stay in mReadyLocations
                        // and can be reported again as loaded when the next download round runs.
                        mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_NO_INTERNET_CONNECTION_ERROR, this);
                    }
                }
            }
        }
    }

    /**
     * Keeps a stored mode while its expiry matches the configured one and lies in the future;
     * otherwise clears it and draws a new mode by weight. The result is stored in mMode and
     * LocalStorage.
     */
    protected void updateMode() {
        LocalStorage ls = new LocalStorage(mAppInfo.getActivity());

        String mode = ls.getString(CONFIG_KEY_PROMO_PAGE_MODE);
        String expiry = ls.getString(CONFIG_KEY_PROMO_PAGE_EXPIRY);

        JSONObject modesInfo = mConfigurationFetcher.getJSONObject(CONFIG_KEY_PROMO_PAGE_MODE_INFO);
        if (modesInfo != null) {
            ConfigurationFetcherHelper modesInfoConfig = new ConfigurationFetcherHelper(modesInfo, null, null);
            String expirationDate = modesInfoConfig.getString(CONFIG_KEY_PROMO_PAGE_EXPIRY);

            // A changed configured expiry means a new set of modes, so the stored choice is
            // dropped even if it has not expired.
            if (expiry != null && expirationDate != null && !expiry.equals(expirationDate)) {
                clearModeInfo(ls);
            } else if (mode != null && expiry != null) {
                long date = Utils.timeStampToSeconds(expiry, PromotionPageImpl.TIMESTAMP_FORMAT);
                if (date <= Utils.now()) {
                    clearModeInfo(ls);
                } else {
                    Log.v(TAG, "selected mode - " + mode + ", stil has not expired. will not reselect mode. Expiry data - " + expiry);
                    mMode = mode;
                }
            }

            if (mMode == null && expirationDate != null) {
                Log.v(TAG, "performing mode lottery.");

                long date = Utils.timeStampToSeconds(expirationDate, PromotionPageImpl.TIMESTAMP_FORMAT);
                // A draw happens only when the configured expiry is still in the future or the
                // parse result is -1.
                if (date != -1 && Utils.now() > date) {
                    Log.e(TAG, "date (" + expirationDate + ") is expired, mode will not be sent to server");
                } else {
                    JSONObject modes = modesInfoConfig.getJSONObject(CONFIG_KEY_PROMO_PAGE_MODES);
                    ArrayList<Pair<String, Integer>> modesArr = new ArrayList<>();
                    if (modes != null) {
                        int total = 0;
                        for (final Iterator<String> it = modes.keys(); it.hasNext(); ) {
                            final String key = it.next();
                            int weight = modes.optInt(key, 0);
                            // Modes with zero, negative or non-integer weights are skipped and
                            // never chosen.
                            if (weight > 0) {
                                modesArr.add(new Pair<>(key, weight));
                                total += weight;
                            }
                        }

                        Random random = new Random();
                        // weighted pick: rnd is in [1, total]
                        int rnd = total > 0 ? random.nextInt(total) + 1 : 1;

                        total = 0;
                        for (Pair<String, Integer> modePair : modesArr) {
                            total += modePair.second;
                            if (total >= rnd) {
                                // The chosen mode and its expiry are persisted so the same mode is
                                // reused until the configured expiry changes or passes.
                                ls.setString(CONFIG_KEY_PROMO_PAGE_MODE, modePair.first);
                                ls.setString(CONFIG_KEY_PROMO_PAGE_EXPIRY, expirationDate);
                                mMode = modePair.first;
                                Log.v(TAG, "selected mode - " + mMode + ", with expiry - " + expirationDate);
                                return;
                            }
                        }
                    } else {
                        Log.e(TAG, "could not parse modes object - will not select mode.");
                    }
                }
            }
        } else {
            Log.e(TAG, "modeInfo object failed to parse. Will not select mode.");
        }
    }

    /**
     * Removes the stored mode and expiry and clears mMode, so the next request carries no mode
     * until a new draw.
     */
    protected void clearModeInfo(LocalStorage ls) {
        ls.delete(CONFIG_KEY_PROMO_PAGE_MODE);
        ls.delete(CONFIG_KEY_PROMO_PAGE_EXPIRY);

        mMode = null;
    }

    @Override
    public void onLocationLoaded(final String location, Object caller) {
        Log.e(TAG, "PromotionPageImpl::onLocationLoaded - " + location);
        PromotionPage pp = mLocations.get(location);

        if (pp == null) {
            Log.e(TAG, "internal error - recieved onLocationLoaded for promotion page that is not in promotion page locations - " + location);
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return;
        }

        // The page on screen must keep its files; overwriting its folder while displayed is
        // avoided.
        if (mWebView != null && mWebView.isDisplayed() && mWebView.getLocation().equals(location)) {
            Log.v(TAG, "location already displayed. will not take any actions - " + location);
            return;
        }

        JSONObject outputJson = pp.toJson();
        if (outputJson == null) {
            Log.e(TAG, "failed to create json object for location - " + location);
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
            return;
        }

        String outputString = outputJson.toString();
        if (outputString == null) {
            Log.e(TAG, "failed to create json string for location - " + location);
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
            return;
        }

        // createLocation may clear the location folder, so content.json is written only after it.
        if (!createLocation(location)) {
            Log.e(TAG, "failed to create location folder with skin - " + location);
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return;
        }

        if (!mFileUtils.saveStringToFile(mCacheDir + location + "/content.json", outputString)) {
            Log.e(TAG, "failed to create content.json for location - " + location);
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
            return;
        }

        synchronized (this) {
            mReadyLocations.add(location);
        }
        // The location is marked ready even without network, but the delegate is told only when a
        // connection exists.
        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            mDelegate.onLocationLoaded(location, this);
        }

        String eTag = mEtags.get(location);
        // Persisting the ETag only after content.json was written keeps the stored ETag matched to
        // the cached content.
        if (eTag != null && !eTag.isEmpty()) {
            LocalStorage localStorage = getLocalStorage();
            if (localStorage != null) {
                localStorage.setString("ETag-" + location, eTag);
                mEtags.remove(location);
            }
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        synchronized (this) {
            mReadyLocations.remove(location);
        }
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onShown(final String location, Object caller) {
        mDelegate.onShown(location, this);
        ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", null, true, true);
        // A shown page counts as used: it leaves the ready set until onClosed reloads it.
        onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(location, this);
        final ArrayList<String> locations = new ArrayList<>();
        locations.add(location);

        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(locations, false);
            }
        });
    }

    @Override
    public void onClosed(String location, Object caller) {
        mDelegate.onClosed(location, this);
        mShown = false;
        final ArrayList<String> locations = new ArrayList<>();
        locations.add(location);

        Set<String> copyReadyLocations;
        Map<String, PromotionPage> copyLocations;
        Set<String> locationsToFail = new HashSet<>();
        // Both collections are copied under the lock so onLocationFailed can modify the ready set
        // during the later loop.
        synchronized (this) {
            copyReadyLocations = new HashSet<>(mReadyLocations);
            copyLocations = new HashMap<>(mLocations);
        }

        for (String readyLocation : copyReadyLocations) {
            PromotionPage pp = copyLocations.get(readyLocation);

            if (pp != null && !pp.isLocationReady()) {
                locationsToFail.add(readyLocation);
                locations.add(readyLocation);
            }
        }

        for (String locationToFail : locationsToFail) {
            onLocationFailed(locationToFail, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
        }

        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(locations, false);
            }
        });
    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(location, this);
    }

    /**
     * Deletes skin folders whose name is not the MD5 of any page's skin URL, and ad unit folders
     * and their preferences that no page lists.
     */
    public void cleanUp() {
        List<String> allSkinDirs = new ArrayList<>();
        List<String> allAdUnitIds = new ArrayList<>();
        for (PromotionPage pp : mLocations.values()) {
            allSkinDirs.add(Utils.md5(pp.getSkinUrl()));
            if (pp.getAdUnits() != null) {
                for (AdUnit au : pp.getAdUnits()) {
                    allAdUnitIds.add(au.getAdUnitId());
                }
            }
        }

        File skinsDir = getFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/skins");
        File[] skinsDirContent = skinsDir.listFiles();

        if (skinsDirContent != null) {
            for (File f : skinsDirContent) {
                if (!allSkinDirs.contains(f.getName())) {
                    Log.v(TAG, "skin - " + f.getName() + " is no longer in use by any promotion page. Will remove it from cache.");
                    mFileUtils.removeDir(f.getAbsolutePath());
                }
            }
        }


        // With no ad unit ids collected, every cached ad unit would count as unused, so this part
        // is skipped.
        if (allAdUnitIds.isEmpty()) {
            Log.w(TAG, "No ad Units found from all promotion pages - no cleaning !!!");
        } else {
            String adUnitsDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/";

            File f = getFile(adUnitsDir);
            File[] cacheFiles = f.listFiles();

            if (cacheFiles != null) {
                for (File file : cacheFiles) {
                    String fileName = file.getName();

                    if (!allAdUnitIds.contains(fileName)) {
                        Log.v(TAG, "adUnit - " + fileName + " is no longer in use by any promotion page. Will remove it from cache.");
                        mFileUtils.removeDir(file.getAbsolutePath());
                        removeFromPersistentData(fileName);
                    }
                }
            }
        }
    }

    public void setDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean isClosedByBackButton() {
        return ((mWebView != null) ? mWebView.isClosedByBackButton() : mClosedByBackButton);
    }

    public void removeFromPersistentData(String adUnitId) {
        // Each ad unit has its own preferences file named by prefix plus id; clearing it removes
        // all its stored values asynchronously through apply.
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences("adUnitGatheredData" + adUnitId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        editor.apply();
    }

    /**
     * False when the location has no page object.
     */
    private boolean verifyPromotionPageOnDisk(String location) {
        PromotionPage pp = mLocations.get(location);
        return (pp != null ? pp.verifyOnDisk() : false);
    }

    /**
     * Factory methods such as this one are protected so a subclass can supply its own instances.
     */
    protected PromotionPageWebView getWebView(PromotionPage pp) {
        return new PromotionPageWebView(this, mWebViewDelegate, pp, mInAppDelegate);
    }

    protected File getFile(String path) {
        return new File(path);
    }

    protected boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mAppInfo.getActivity());
    }

    /**
     * Returns the width in dp. For example, 1080 px at density 2.625 gives 411. API 17 and later
     * use the real metrics, which include system bars.
     */
    protected int getDeviceWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return (int) (metrics.widthPixels / metrics.density);
    }

    /**
     * Returns the height in dp, computed the same way as getDeviceWidth.
     */
    protected int getDeviceHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return (int) (metrics.heightPixels / metrics.density);
    }

    protected HttpConnector getConnector() {
        return new HttpConnector();
    }

    protected PromotionPage createPromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, AdUnitMgr adUnitMgr) {
        return new PromotionPage(appInfo, delegate, adUnitMgr, mInAppDelegate);
    }

    protected LocalStorage getLocalStorage() {
        return new LocalStorage(mAppInfo.getActivity());
    }

    /**
     * A marker file named after the MD5 of the skin URL shows which skin the folder holds. If it
     * is missing, the folder is emptied, the skin is copied from skins/, and an empty marker is
     * written. Returns false only when the copy fails.
     */
    protected boolean createLocation(String location) {
        boolean success = true;
        PromotionPage pp = mLocations.get(location);
        String skinMd5 = Utils.md5(pp.getSkinUrl());

        if (mFileUtils.isFileExist(mCacheDir + location + "/" + skinMd5)) {
            Log.v(TAG, "most current skin already exists in disk. will not download or change.");
        } else {
            mFileUtils.clearDir(mCacheDir + location);
            if (mFileUtils.copyDirContent(mCacheDir + "skins/" + skinMd5, mCacheDir + location)) {
                mFileUtils.saveStringToFile(mCacheDir + location + "/" + skinMd5, "");
            } else {
                Log.e(TAG, "failed to copy skin from skin folder to location folder.");
                success = false;
            }
        }

        return success;
    }

    /**
     * Does nothing when no page is open.
     */
    public void webViewParseResponse(String response) {
        if (mWebView != null) {
            mWebView.parseResponse(response, false);
        }
    }

    public void webViewClose() {
        if (mWebView != null) {
            mWebView.handleActionClose(null);
        }
    }

    @Override
    public boolean isVideo(String location) {
        PromotionPage pp = mLocations.get(location);
        return pp != null ? pp.isVideo() : false;
    }

    @Override
    public void inAppPurchaseUpdated() {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(new ArrayList<>(mLocations.keySet()), true);
            }
        });
    }
}
