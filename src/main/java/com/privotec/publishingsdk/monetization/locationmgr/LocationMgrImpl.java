/*
 * Decides when each configured placement (a "location") may be shown and which ad source shows it,
 * using a downloaded rule script for both decisions. initConfiguration maps each location to an
 * ordered list of source names and gives every source its share. manageJSExtension loads or
 * downloads the script on a single background executor. isLocationReadyJS and getSource send a
 * JSON snapshot from serialize to the script's isLocationReady and getNextSource functions, so
 * both read mJSCode, mLocations and the counters. Sources call back through onLocationLoaded,
 * onShown, onClosed and related methods, which update visibility, counters and banners and pass
 * events on to the delegate and analytics.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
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
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InternalDisableable;
import com.privotec.publishingsdk.services.JSExecutor;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the public manager and as the internal delegate that sources report to. A source
 * passes itself as the caller, which lets the callbacks check whether it is the source the script
 * currently picks for that location.
 */
public class LocationMgrImpl extends AppLifeCycleDelegate implements LocationMgrInternal, LocationInternalDelegate, ConfigurationFetcherDelegate,
        InternalDisableable {
	static public final String TAG = LocationMgrImpl.class.getSimpleName();
    static public final String LOCATION_SESSION_START =  "sessionStart";

    /**
     * Relative to the app cache directory. downloadJSExtension empties and recreates this folder
     * before each download.
     */
    static final protected String JS_CACHE_PATH = "/ttpsdk/locMgr";
    static final protected String JS_FILE_NAME = "location_rules.js";
    /**
     * Used as a key in the fetched configuration and in local storage. The stored value records
     * which script URL is currently unpacked on disk.
     */
    static final protected String JS_CONFIG_KEY = "javascriptUrl";

	protected PublishingSDKAppInfo mAppInfo;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected DelegateSyncMgr mDelegate;
	protected Banners mBanners;
	/**
	 * Records whether a banner was visible when a location was shown, so that onShowFailed and
	 * onClosed can show it again.
	 */
	protected boolean mBannerIsShown;
	protected Map<String,Source> mSources;
	protected ConfigurationFetcherHelper mConfigurationFetcher;
	/**
	 * Attribute value of the location being shown, as computed by getAttributes. It is passed to
	 * the delegate callbacks and reset to 0 after a show fails or closes.
	 */
	protected long mAttributes;
	protected boolean mIsLocationVisible;
	/**
	 * True while the session-start location has not yet been reported as loaded. onLocationLoaded
	 * and onConfigurationFetched clear it on the first report, so the event fires once until
	 * onConfigurationFetched sets it again.
	 */
	protected boolean mNotifyWhenSessionStartIsReady;
	protected boolean mIsClosedByBackButton; // flag will set for all locations
	/**
	 * Session number in which the session-start location was last shown, or -1 if it has not been
	 * shown. The script receives it as lastSessionStartSessionNumber.
	 */
	protected long mLastSessionStartSeenSessionNumber;
	protected boolean mCheckLevel;
	protected boolean mIsPsdkReady = false;
	protected boolean mEnable = true;
	/**
	 * Set by disable. Once it is true, enable ignores every later call, so the manager stays
	 * disabled for the life of this object.
	 */
	protected boolean mPurchaseAd = false;

	protected Map<String, LocationData> mLocations;

	/**
	 * Construction time from Utils.now. logSessionStartCacheTime uses it once and then sets it to
	 * -1.
	 */
	protected long mStartTime;
	/**
	 * Time the last non-forced location closed, or -1 if none has closed yet. serialize turns it
	 * into timeSinceLastPopupDisplay.
	 */
	protected long mLastDisaplyTime;
	/**
	 * Position in the configured timeIntervalSequence array. Each non-forced show advances it, it
	 * never goes past length minus one, and a new session resets it to 0.
	 */
	protected int mTimeIntervalSequenceIndex;
	protected int mTimeIntervalSquenceLength;

	/**
	 * Rule script text. It is null until a script is loaded and while a download replaces it.
	 * Every read or write of it takes the lock on this object.
	 */
	protected String mJSCode;
	protected String mJSUrl;

	protected LocationMgrImpl(){};
	/**
	 * The executor has a single thread, so queued script downloads run one after another and never
	 * at the same time.
	 */
	protected ExecutorService mExecutionPool;

    /**
     * The executor and configuration helper are created before initConfiguration runs, because
     * manageJSExtension reads the helper and may submit a download. The "none" source is added
     * first so it is already in mSources when locations are assigned.
     */
    protected LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> conf, AppLifeCycleMgr appLifeCycleMgr, DelegateSyncMgr delegate)
	{
		mAppInfo = appInfo;
        mDelegate = delegate;
		mBannerIsShown = false;
		mSources = new HashMap<String,Source>();
		mLocations = new HashMap<String, LocationData>();
		mAttributes = 0;
		mConfigurationFetcher = new ConfigurationFetcherHelper(conf, "locationMgr", this);
		mIsLocationVisible = false;
		mNotifyWhenSessionStartIsReady = true;
		mIsClosedByBackButton = false;
		mBanners = ServiceManager.instance().getBanners();
		mStartTime = Utils.now();
		mLastDisaplyTime = -1;

		mCheckLevel = false;
		mLastSessionStartSeenSessionNumber = -1;
		mAppLifeCycleMgr = appLifeCycleMgr;
		mAppLifeCycleMgr.register(this);
		mExecutionPool = Executors.newSingleThreadExecutor();

		addSource("none", new None(appInfo));

		// On this first pass, if the fetched configuration has no script URL, manageJSExtension
		// falls back to the one kept in local storage.
		initConfiguration(true);

        Log.d(TAG, "PSDK FULL VERSION 4.10.0.0.11");
	}

	/**
	 * The object must be a Source, or the cast throws ClassCastException. The service key becomes
	 * both the map key and the source's name, and getSource matches the script's getNextSource
	 * result against those keys.
	 */
	protected void addSource(String service, Object source) {
        ((Source)source).setName(service);
		mSources.put(service, (Source)source);
	}

// InternalDisableable
    @Override
    public void disable(){
        // enable(false) must run before mPurchaseAd is set, because enable ignores changes once
        // mPurchaseAd is true. In the other order mEnable would stay unchanged. Forced locations
        // keep working afterwards, since the readiness checks let force override mEnable.
        enable(false);
        mPurchaseAd = true;
        // delegate onLocationFailed PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR for each location that is not force
        Set<String> keys = mLocations.keySet();
        // Only non-forced locations are told they failed. onLocationFailed passes the event on
        // only if the script's chosen source reports the location ready, since this object, not a
        // source, is the caller.
        for (String key : keys) {
            LocationData locationData = mLocations.get(key);
            if (locationData.force == false) {
                onLocationFailed(key, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR, this);
            }
        }
    }


// LocationMgr
	@Override
	public long isLocationReady(String location) {
        // Same as isLocationReadyIgnorePsdkReadyness, except that a non-forced location also needs
        // onPsdkReady to have been called.
        return isLocationReadyJS(location, false);
    }

	@Override
	public boolean isViewVisible() {
		return mIsLocationVisible;
	}

    @Override
    public boolean isLocationConfigured(String location) {
        // A location counts as configured only if the manager is enabled, the location is in the
        // current configuration and the script's chosen source reports itself enabled. With no
        // script loaded, getSource returns null and the answer is false.
        boolean ret = false;
        if (mEnable) {
            LocationData ld = mLocations.get(location);
            if (ld != null)
            {
                Source source = getSource(location);
                if (source != null)
                {
                    ret = source.isEnabled();
                }
            }
        }
        return ret;
    }

	
	/**
	 * Runs onShowFailed on a new thread, so the delegate's failure callback runs on a thread other
	 * than the caller's. 0L is passed as the caller.
	 */
	protected void callOnShownFailedInBG(final String location)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				onShowFailed(location, 0L);
			}
		}).start();	
	}

	@Override
	public long show(String location)
	{
		// Returns the shown location's attributes, or 0 when nothing was shown. The checks run in
		// order: another location already visible, unknown location, rewarded video playing, not
		// ready, then the source's own show. The first case returns 0 with no failure callback;
		// every later case reports onShowFailed in the background.
		LocationData ld = mLocations.get(location);

		long attributes = 0;
		if (mIsLocationVisible == true) {
			Log.d(TAG,
					"show: location " + location + " cant be shown because one of the location is allready in view");
		} else if (ld == null) {
			Log.e(TAG, "location - " + location
					+ " was called to show, although it is not exist in the configuration - will not show location.");
			callOnShownFailedInBG(location);
		} else if ((ServiceManager.instance().getRewardedAdsService() != null) &&
				(ServiceManager.instance().getRewardedAdsService().isAdPlaying()) ) {
			Log.d(TAG, "show: location " + location + " cant be shown because RV is playing");
			callOnShownFailedInBG(location);
		} else if(this.isLocationReady(location) == 0){ // check if ready (fail will result onShowFailed)
			callOnShownFailedInBG(location);
		} else {
			Source source = getSource(location);
			// Once a show succeeds, any onClosed call for this location still queued in the
			// delegate sync manager is removed.
			if (source != null && source.show(location)) {
				((DelegateSyncMgr) ServiceManager.instance().getDelegateSync())
						.removeMethodCall("LocationMgrDelegate", "onClosed", location);

				// if session start - remember the session number it was seen in
				if (location != null)
					if (location.compareTo(LOCATION_SESSION_START) == 0)
						mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();

				// The banner is hidden while the popup is up. Its earlier state is stored for the
				// callbacks that restore it.
				if (mBanners != null) {
					mBannerIsShown = mBanners.isShown();
					if (mBannerIsShown)
						mBanners.hide();
				}

				mIsLocationVisible = true;
                // Forced shows are not counted as source appearances and do not advance the
                // interval sequence. Example: with a sequence of length 3 the index goes 0, 1, 2
                // and then stays at 2, because 3 > 2 + 1 is false.
                if (ld.force == false) {
                    source.incrementTotalNumOfAppearancesInSession(source.getName());
                    if (mTimeIntervalSquenceLength > mTimeIntervalSequenceIndex + 1)
                        mTimeIntervalSequenceIndex++;
                }
                // shows feeds locationShows in serialize. reports goes back to 0, so
                // reportLocation counts only reports made since this show.
                ld.shows++;
				ld.reports = 0;
				mAttributes = getAttributes(source, location);
				attributes = mAttributes;
			}
			else
			{
				callOnShownFailedInBG(location);
			}
		}

		return attributes;
	}

	/**
	 * Gives a fixed attribute number by source name: 3 for the first two names checked, and for
	 * the promotion page 3 if the source says the location is a video, otherwise 1. Any other
	 * source, including "none" or null, gives 0.
	 */
	protected long getAttributes(Source source, String location) {
		long attributes = 0;
		if (source != null) {
			if (source.getName().compareTo("chartboost") == 0) {
				attributes = 3;
			} else if (source.getName().compareTo("interstitial") == 0) {
				attributes = 3;
			} else if (source.getName().compareTo("promotionPage") == 0) {
				if (source.isVideo(location))
					attributes = 3;
				else
					attributes = 1;
			}
		}
		return attributes;
	}

	@Override
	public void enable(boolean enable) {
        // After disable this does nothing, so neither a configuration fetch nor a caller can turn
        // the manager back on.
        if (!mPurchaseAd) {
            mEnable = enable;
        }
	}
	
	@Override
	public void onLocationLoaded(String location, Object caller){

		Log.d(TAG, "onLocationLoaded " + location);
		LocationData ld = mLocations.get(location);
		if (ld != null) {
			Source source = getSource(location);

			if ( (source != null) && (source == caller || source.isLocationReady(location)))
			{
				if (location != null)
				{
					if (location.equals(LOCATION_SESSION_START))
					{
						// If session start was already reported, return here without waking
						// waiters or calling the delegate again.
						if (mNotifyWhenSessionStartIsReady == false)
							return;
						
						logSessionStartCacheTime(getSourceName(caller));
						
						mNotifyWhenSessionStartIsReady = false;
						// wake up a thread waiting for session start
						synchronized(this)
						{
							// notify needs this object's monitor, hence the synchronized block.
							// Only one thread waiting on this object is woken.
							this.notify();
						}
					}
				}

                // A forced location is reported loaded even while the manager is disabled. With no
                // script loaded it is reported failed instead, because nothing could then decide
                // its readiness.
                if ( (mEnable == true) || (ld.force == true) ) {
                    if (mJSCode != null) {
                        mDelegate.onLocationLoaded(location, getAttributes(getSource(location), location));
                    } else {
                        mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR);
                    }
                } else //the disable API was called and the location is not forced
                {
                    mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR);
                }
			}
		}
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller)
	{
		Log.d(TAG, "onLocationFailed " + location);
		LocationData ld = mLocations.get(location);
		if (ld != null) {
			Source source = getSource(location);
			if ( (source != null) && (source == caller || source.isLocationReady(location))) {
				boolean isSessionStart = false;
				if (location != null) {
					if (location.compareTo(LOCATION_SESSION_START) == 0)
					{
						isSessionStart = true;
					}
				}
				if (isSessionStart == true)
				{
					// wake up a thread waiting for session start
					synchronized(this)
					{
						this.notify();
					}
				} else {
					mDelegate.onLocationFailed(location, error);
				}
			}
		}
	}
	
	@Override
	public void onShown(String location, Object caller){
        // For a non-forced location, the head of its source list is dropped so the next entry is
        // used next time, and at least one entry is always kept. Two analytics events are logged.
        // The delegate is told even when the location is unknown.
        LocationData ld = mLocations.get(location);
        if (ld != null) {
            if (ld.force == false)
                ld.removeSource();
            // This is null for a caller whose class getSourceName does not list. JSONObject.put
            // with a null value removes the key, so UIName is then left out of the event.
            String source = getSourceName(caller);
            logAnalytics("Location Manager Pop Ups - Impression", "location", location, "source", source);
            try {
                JSONObject params = new JSONObject();
                params.put("UIAction","Location Manager Pop Ups - Impression");
                params.put("UILocation",location);
                params.put("UIName",source);
                params.put("UIType", "Popup");
                params.put("platform", "ANDROID");
                if (ServiceManager.instance().getAnalytics() != null) {
                    ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", params, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		mDelegate.onShown(location, mAttributes);
	}
	
	@Override
	public void onShowFailed(String location, Object caller){
		// Undoes what show set up: the banner is restored, visibility is cleared, and the stored
		// attributes are reported and then reset.
		if(mBannerIsShown)
			mBanners.show();
		mIsLocationVisible = false;
		mDelegate.onShowFailed(location, mAttributes);
		mAttributes = 0;
	}
	
	@Override
	public void onClosed(String location, Object caller){

		// Only a Source caller updates the back-button flag. Any other caller leaves the earlier
		// value in place.
		Source s = null;
		if (caller instanceof Source)
			s = (Source)caller;
		if (s!= null)
			mIsClosedByBackButton = s.isClosedByBackButton();
		mIsLocationVisible = false;
		if(mBannerIsShown)
			mBanners.show();
		LocationData ld = mLocations.get(location);
		if (ld != null) {
			// Closing a non-forced location records the time that serialize reports as
			// timeSinceLastPopupDisplay. Forced closes leave the previous time unchanged.
			if(ld.force == false)
				mLastDisaplyTime = Utils.now();
            String source = getSourceName(caller);
            try {
                JSONObject params = new JSONObject();
                params.put("UIAction", "Location Manager Pop Ups - Close");
                params.put("UILocation", location);
                params.put("UIName", source);
                params.put("UIType", "Popup");
                params.put("platform", "ANDROID");
                if (ServiceManager.instance().getAnalytics() != null) {
                    // For the promotion page the uiInteraction event is ended through endLogEvent.
                    // Other sources log a separate event with id 4.
                    if (source.equals("promotionPage")) {
                        ServiceManager.instance().getAnalytics().endLogEvent("uiInteraction", params);
                    } else {
                        ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", params, false, true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		// The delegate gets the attributes of the closing location before they are reset.
		mDelegate.onClosed(location, mAttributes);
		mAttributes = 0;
		// After closing, the location is announced as loaded again if the script's next chosen
		// source already has it ready. The app can then show it again without waiting for another
		// load callback.
		if (ld != null) {
			Source source = getSource(location);
			if (source != null && source.isLocationReady(location)) {
				onLocationLoaded(location, source);
			}
		}
	}
	
	@Override
	public void onClicked(String location, Object caller){

		LocationData ld = mLocations.get(location);
		if (ld != null) {
			String source = getSourceName(caller);
			logAnalytics("Location Manager Pop Ups - Click", "location", location, "source", source);
			try {
				JSONObject params = new JSONObject();
				params.put("UIAction","Location Manager Pop Ups - Click");
				params.put("UILocation",location);
				params.put("UIName",source);
				params.put("UIType", "Popup");
				params.put("platform", "ANDROID");
				if (ServiceManager.instance().getAnalytics() != null) {
					ServiceManager.instance().getAnalytics().logEvent(4L, "uiInteraction", params, false, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onConfigurationFetched(boolean response) {
		// The new configuration rebuilds the locations first, then the enable flag is applied. If
		// session start has not been reported and some source reports it ready, it is reported
		// once. HashMap order decides which source name gets logged for the cache time.
		initConfiguration(false);
		enable(mConfigurationFetcher.getBool("enable", true));
		for (Map.Entry<String, Source> source : mSources.entrySet()) {
			Source s = source.getValue();
			if (mEnable == true
					&& mNotifyWhenSessionStartIsReady == true
					&& s.isLocationReady(LOCATION_SESSION_START)) {
				logSessionStartCacheTime(source.getKey());
				mNotifyWhenSessionStartIsReady = false;
				mDelegate.onLocationLoaded(LOCATION_SESSION_START, getAttributes(mSources.get(source.getKey()), LOCATION_SESSION_START));
				return;
			}
		}
		// Reached whenever no report was made here, including when session start was already
		// reported earlier. The flag is set back to true, so the next qualifying load reports
		// session start again.
		mNotifyWhenSessionStartIsReady = true;
	}

	@Override
	public void onConnectivityChanged() {
		
	}
	
	/**
	 * Logs only on the first call, because that call sets mStartTime to -1. The difference in
	 * Utils.now units is logged as-is up to 120, otherwise as "120+". Example: started at 1000 and
	 * first cached at 1045 gives "45".
	 */
	protected void logSessionStartCacheTime(String source)
	{
		// log only once, the first time session start is cached
		if (mStartTime > 0) {
			long now = Utils.now();
			long diff = now - mStartTime;
			mStartTime = -1;
			
			if (diff <= 120)
				logAnalytics("start session pop up cache - post launch", "cache_time", Long.toString(diff)
						, "source", source);
			else
				logAnalytics("start session pop up cache - post launch", "cache_time","120+"
						, "source", source);
		}
	}
	
	/**
	 * Logs analytics event id 3 with two string parameters. Nothing is logged when no analytics
	 * service exists.
	 */
	protected void logAnalytics(String event, String key1, String value1, String key2, String value2) {
		try {
			JSONObject param = new JSONObject();
			param.put(key1, value1);
			param.put(key2, value2);
			if(ServiceManager.instance().getAnalytics() != null) {
				ServiceManager.instance().getAnalytics().logEvent(3L, event,
						param, false, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Maps the caller's class simple name to one of three source keys. Any other class, or a null
     * caller, gives null.
     */
    protected String getSourceName(Object caller) {
        String sourceName = null;
        if (caller != null) {
            String className = caller.getClass().getSimpleName();

            if (className.compareTo("ChartboostImpl") == 0)
                sourceName = "chartboost";
            else if (className.compareTo("InterstitialsImpl") == 0)
                sourceName = "interstitial";
            else if (className.compareTo("PromotionPageImpl") == 0)
                sourceName = "promotionPage";
        }
        return sourceName;
    }

    protected void manageJSExtension(final PublishingSDKFileUtils pu, final LocalStorage localStorage, boolean initial) {
        // check if a js extension exists in the cachedir, and if its required
        String currentUrlOnDisc = localStorage.getString(JS_CONFIG_KEY);
        // in initial just refer to cached info
        mJSUrl = mConfigurationFetcher.getString(JS_CONFIG_KEY);
        // On the first pass the stored URL equals currentUrlOnDisc, so the check below loads the
        // cached script from disk instead of downloading.
        if (initial && mJSUrl == null) {
            mJSUrl = localStorage.getString(JS_CONFIG_KEY);
        }
        if (mJSUrl != null) {
            // a rules js is required. check if up to date extension exists on device, or need to download one
            String rulesDir = mAppInfo.getCacheDir() + JS_CACHE_PATH;
            // A download is queued when no URL is recorded or the wanted URL differs from the
            // recorded one. When they match and no code is loaded yet, the script is read from the
            // cached folder on this thread.
            if (currentUrlOnDisc == null || mJSUrl.equals(currentUrlOnDisc) == false) {

                // The task runs later and reads the field mJSUrl, so a later configuration pass
                // may change it before the task runs. downloadJSExtension therefore checks local
                // storage again.
                mExecutionPool.submit( new Runnable() {
                    @Override
                    public void run() {
                        // on the other thread download to disc
                        HttpConnector httpConnector = new HttpConnector();
                        ZipDecompress zipDecompress =
                                new ZipDecompress(rulesDir + "/" + mJSUrl.substring(mJSUrl.lastIndexOf('/') + 1), rulesDir);
                        downloadJSExtension(localStorage, pu, rulesDir, httpConnector, zipDecompress);
                    }
                });

            } else {
                // mJSCode and mJSUrl are synched
                if (mJSCode == null) {
                    String rulesFile = getJSFilePath(pu, rulesDir);
                    if (rulesFile != null) {
                        synchronized(this) {
                            mJSCode = pu.getStringFromFile(rulesFile);
                        }
                    } else {
                        Log.e(TAG, "could not find a js file at" + rulesDir);
                    }
                }
            }
        } else {
            Log.e(TAG, "could not parse jsUrl, locationMgr is disabled.");
            // mEnable is set directly rather than through enable, so a fetched configuration
            // without a script URL disables the manager.
            mEnable = false;
        }
    }

    /**
     * Returns the first entry whose name ends in ".js", in the order listFiles gives them. A
     * missing or empty folder gives null.
     */
    protected String getJSFilePath(PublishingSDKFileUtils pu, String rulesDir) {

        String filePath = null;
        File[] files = pu.listFiles(rulesDir);
        if ((files != null) && (files.length > 0)) {
            for (File file : files) {
                if (file.getName().endsWith(".js")) {
                    filePath = file.getAbsolutePath();
                    break;
                }
            }
        }
        return filePath;
    }

    /**
     * Runs on the executor thread. Clearing mJSCode first makes readiness checks and getSource
     * find no script while the files are replaced. The stored URL is updated only after the script
     * is downloaded, unpacked and found, so after a failure storage still differs from mJSUrl and
     * a later pass tries again.
     */
    protected void downloadJSExtension(LocalStorage localStorage, PublishingSDKFileUtils pu, String rulesDir, HttpConnector http, ZipDecompress zipDecompress) {
        String currentUrlOnDiskCheck = localStorage.getString(JS_CONFIG_KEY);

        // An earlier queued task may already have unpacked this URL, in which case nothing is
        // done.
        if (currentUrlOnDiskCheck == null || mJSUrl.equals(currentUrlOnDiskCheck) == false) {
            // try to avoid executing js while its being downloaded
            synchronized (this) {
                mJSCode = null;
            }
            // The folder is emptied and recreated, so getJSFilePath cannot pick up a script left
            // from an earlier download.
            pu.clearDir(rulesDir);
            if (pu.isFileExist(rulesDir) ==false) {
                pu.makeDir(rulesDir);
            }
            Log.d(TAG, "startDownload url: " + mJSUrl);
            boolean success = http.startDownload(mJSUrl, rulesDir);
            if (success) {
                success = zipDecompress.unzip();
                if (success) {
                    String rulesFile = getJSFilePath(pu, rulesDir);
                    if (rulesFile != null) {
                        // Storing the URL, loading the code and announcing the locations all
                        // happen under one lock. Readers waiting on the lock then see the new
                        // code, never a partly updated state.
                        synchronized(this) {
                            Log.v(TAG, "finished unpacking js extension - " + mJSUrl.substring(mJSUrl.lastIndexOf('/') + 1));
                            localStorage.setString(JS_CONFIG_KEY, mJSUrl);
                            mJSCode = pu.getStringFromFile(rulesFile);

                            // now notify the SDK to retry to locations load
                            Map<String, LocationData> locations = mLocations;

                            // Each location whose chosen source is ready is announced through
                            // onLocationLoaded. Loads that arrived while no script was present
                            // were reported as failed.
                            for (String loc : locations.keySet()) {
                                LocationData ld = locations.get(loc);
                                if (ld != null) {
                                    Source source = getSource(loc);
                                    if (source != null && source.isLocationReady(loc)) {
                                        onLocationLoaded(loc, source);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "could not find a js file at" + rulesDir);
                    }

                } else {
                    Log.e(TAG, "failed to unzip js code");
                }


            } else {
                Log.e(TAG, "failed to download js code");
            }
        } else {
            // do nothing. assume we are synched
        }
    }

	protected void initConfiguration(boolean init) {
        // If the array is missing, the sequence length from the previous pass is kept.
        JSONArray timeIntervalSequenceArr = mConfigurationFetcher.getJSONArray("timeIntervalSequence");
        if (timeIntervalSequenceArr != null) {
            mTimeIntervalSquenceLength = timeIntervalSequenceArr.length();
        }

        // The script is handled before the locations are parsed. On a non-initial pass a missing
        // URL disables the manager.
        manageJSExtension(new PublishingSDKFileUtils(), new LocalStorage (mAppInfo.getActivity()), init);

        JSONObject locations = mConfigurationFetcher.getJSONObject("locations");

        // Location data and source assignments are replaced only when the configuration contains a
        // locations object. Otherwise everything from the previous pass stays, counters included.
        if (locations != null) {
            for (Map.Entry<String,Source> s : mSources.entrySet())
            {
                Source source = s.getValue();
                source.clearLocations();
                source.resetTotalNumOfAppearancesInSession(s.getKey());
            }
            // Clearing the map also drops every location's shows and reports counters.
            mLocations.clear();

            Map<String, Set<String>> sourceLocations = new HashMap<String,Set<String>>();

            Set<String> ppLocations = new HashSet<String>();
            Set<String> interLocations = new HashSet<String>();
            Set<String> cbLocations = new HashSet<String>();
            Iterator<String> it = locations.keys();
            while (it.hasNext()) {
                try {
                    String locationName = it.next();
                    JSONArray source = null;
                    LocationData ld = mLocations.get(locationName);
                    JSONObject locationObj = locations.getJSONObject(locationName);
                    if (locationObj.has("source")) {
                        try {
                            source = locationObj.getJSONArray("source");
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse source, exception: "
                                    + e.getMessage());
                        }
                    }
                    boolean force = false;
                    if (locationObj.has("forceShow")) {
                        try {
                            force = locationObj.getBoolean("forceShow");
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse force, exception: "
                                    + e.getMessage());
                        }
                    }

                    // A location without a readable source array is left out of mLocations, so
                    // every lookup treats it as unknown. Source names other than the three listed
                    // still go into the location's own list but into no source's set. A location
                    // listed under several sources appears in each of their sets.
                    if (source != null) {
                       LocationData locationData = new LocationData(source, force);
                        mLocations.put(locationName, locationData);
                        for (int i = 0; i < source.length(); i++) {
                            try
                            {
                                if (source.getString(i).equals("promotionPage")) {
                                    ppLocations.add(locationName);
                                } else if (source.getString(i).equals("chartboost")) {
                                    cbLocations.add(locationName);
                                } else if (source.getString(i).equals("interstitial")) {
                                    interLocations.add(locationName);
                                }
                            } catch (JSONException e)
                            {
                                Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                            }
                        }
                    }

                    // The three sets are put under fixed keys, and each source in mSources
                    // receives the same full map.
                    sourceLocations.put("chartboost", cbLocations);
                    sourceLocations.put("interstitial", interLocations);
                    sourceLocations.put("promotionPage", ppLocations);

                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse location name, exception: "
                            + e.getMessage());
                }
            }



            // for every source update the locations
            Collection<Source> sources = mSources.values();
            for (Source src : sources)
            {
                src.setLocations(sourceLocations);
            }
        }
    }

	@Override
	public void reportLocation(String location) {
		// Logs analytics event id 7 for any configured location. Only non-forced locations add to
		// reports, which the script sees as locationReportCount and which show resets to 0.
		LocationData ld = mLocations.get(location);
		if (ld != null) {
			// fire an analytics event
			if (ServiceManager.instance().getAnalytics() != null && location != null) {
				try {
					JSONObject data = new JSONObject();
					data.put("location", location);
					ServiceManager.instance().getAnalytics().logEvent(7L,
							"reportLocation", data, false, true);
				} catch (JSONException e) {
					Log.e(TAG, "reportLocation. exception - " + e.getMessage());
				}
			}

			// increment report
			if (ld.force == false) {
				Log.v(TAG, "reportLocation called for location - " + location);
				ld.reports++;
			}
		}
	}

    @Override
    public void onPsdkReady() {
        // Read by isLocationReadyJS and sent to the script as isPsdkReady.
        mIsPsdkReady = true;
    }

    @Override
    public void onPsdkNotReady() {
        mIsPsdkReady = false;
    }


    /**
     * Same as isLocationReady, but does not require onPsdkReady to have been called.
     * @param location to check
     * @return 0 - location is not ready, any positive value indicate that the location is ready
     */

    @Override
        public long isLocationReadyIgnorePsdkReadyness(String location){
        return isLocationReadyJS(location, true);
    }

    /**
     * use prerequisite mechanism to inject logic at runtime
     * in essence to decide if a location is ready. If not ready 0
     * must be returned otherwise any positive number is returned.
     *
     * @param location to be examined
     * @return 0 - location is not ready, any positive value indicate that the location is ready
     */
    protected long isLocationReadyJS(String location, boolean ignoreNotReadyPsdk) {
           // A non-zero result needs all of these: the location is configured; the manager is
           // enabled or the location is forced; the PSDK is ready, the location is forced or the
           // check is skipped; a script is loaded and the snapshot is built; the script returns
           // show true; and the chosen source exists and reports ready. getSource runs the script
           // a second time.
           long ret = 0;
       LocationData ld = mLocations.get(location);

        // json to return from js extension
        JSONObject result = null;

        // relevant data points to take under consideration
        // 0. LocationData object. if it is null the location is not configured
        // 1. enable flag of locationMgr
        // 2. forceShow per location.
        // 3. psdk ready flag recieved from psdk
        if (ld == null){
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
        } else if ((mEnable == false) && (ld.force == false)){
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because LocationMgr is disable");
        } else if ((mIsPsdkReady == false) && (ld.force == false) && (ignoreNotReadyPsdk == false)) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because psdk is not ready");
        } else {
            // 4. get js extension
            String jsCodeTmp = null;
            // The reference is copied under the lock, and the script then runs on that copy
            // outside the lock. A download that replaces mJSCode meanwhile does not affect this
            // check.
            synchronized (this) {
                if (mJSCode != null) {
                    //make safe non pointer copy
                    jsCodeTmp = mJSCode;
                }
            }
            if (jsCodeTmp != null) {
                // 5. serialize data
                String serializedData = serialize(location, ld);
                if (serializedData != null) {
                    Log.d(TAG, "isLocationReady: location " + location + " script input - " + serializedData);
                    // 6. exec script
                    JSExecutor executor = (JSExecutor) ServiceManager.instance().getJSExecutor();
                    result = executor.execJSON(jsCodeTmp, "isLocationReady", new Object[]{serializedData});
                    // 7. process result
                    if (result != null) {
                        Log.d(TAG, "isLocationReady: location " + location + " script result - " + result.toString());
                        // optBoolean defaults to false, so a result without "show" counts as not
                        // ready. reason and code are only logged.
                        if (result.optBoolean("show", false)) {
                            Source source = getSource(location);
                            if (source == null) {
                                Log.d(TAG, "isLocationReady: location " + location + " is not ready because no source is configured to this location.");
                            } else {
                                if (source.isLocationReady(location) == false) {
                                    Log.d(TAG, "isLocationReady: location " + location + " is not ready because the source is not ready.");
                                } else {
                                    ret = getAttributes(source,location);
                                }
                            }
                        } else {
                            String reason = result.optString("reason");
                            String code = result.optString("code");
                            Log.v(TAG, "location " + location + " will not show. Reason - " + reason + ". code - " + code);
                        }
                    } else {
                        Log.e(TAG, "did not get response from js extension, location " + location + " is not ready.");
                    }
                } else {
                    Log.e(TAG, "failed to serialize data for js extension, location " + location + " is not ready.");
                }
            } else {
                Log.e(TAG, "could not obtain js extension, location " + location + " is not ready.");
            }
        }
        return ret;
    }



//////////////////// PROMOTIONPAGE INTERACTION //////////////////////

	/**
	 * Pass the response of the promotion page webview to the promotion page source.
	 */
	@Override
	public void promotionPageWebViewParseResponse(String results) {
		Source ppSource = mSources.get("promotionPage");
		if (ppSource != null ) {
			((PromotionPageImpl)ppSource).webViewParseResponse(results);
		}
	}
	
	@Override
	public void promotionPageCloseWebView() {
		Source ppSource = mSources.get("promotionPage");
		if (ppSource != null ) {
			((PromotionPageImpl)ppSource).webViewClose();
		}
	}
	
	@Override
	public LocationInternalDelegate promotionPageGetInternalDelegate() {
		return (LocationInternalDelegate)mSources.get("promotionPage");
	}
	
	@Override
	public boolean isClosedByBackButton() {
		return mIsClosedByBackButton;
	}
	
	public String getLocations() {
		return TextUtils.join(",", mLocations.keySet());
	}

	@Override
	public void levelOfFirstPopupStatus(boolean status) {
		Log.v(TAG, "levelOfFirstPopupStatus: set to " + status);
		mCheckLevel = status;
	}


	@Override
	public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
		// On a new session or an app restart, the interval index goes back to 0 and all location
		// data is dropped.
		if ((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) || (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {
			mTimeIntervalSequenceIndex = 0;
			// reset location data for the new session
			mLocations.clear();
		}
	}

    /**
     * Per-location state: ordered source names, the force flag, and the show and report counters
     * that the script sees.
     */
    private class LocationData {
        public List<String> source;
        public Integer reports;
		public int shows;
        public final boolean force;

        public LocationData(JSONArray sourceNames, boolean forceShow) {
            force = forceShow;
            source = new ArrayList<String>();
            for (int i = 0; i < sourceNames.length(); i++) {
                try {
                    source.add(sourceNames.getString(i));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                }
            }
            reports = 0;
			shows = 0;

        }

        public String getSource() {
            // Returns the first remaining source name, or null when none could be parsed.
            return source.isEmpty() ? null : source.get(0);
        }

        public void  removeSource() {
            // Keeps at least one entry. Example: [a, b] becomes [b] after one call and then stays
            // [b].
            if (source.size() > 1)  {
                source.remove(0);
            }
        }
    }

    /**
     * Asks the script's getNextSource which source name to use and looks that name up in mSources.
     * Returns null when there is no script, the location is unknown, the script gives no result,
     * or the name is not registered.
     */
    private Source getSource(String location) {

        Source ret = null;
        // exec getNextSource of the js extension to get the next source name
        // 4. get js extension
        String jsCodeTmp = null;
        synchronized (this) {
            if (mJSCode != null) {
                //make safe non pointer copy
                jsCodeTmp = mJSCode;
            }
        }
        if (jsCodeTmp != null) {
            // 5. serialize data
            LocationData ld = mLocations.get(location);
            if (ld != null) {
                String serializedData = serialize(location, ld);

                JSExecutor executor = (JSExecutor) ServiceManager.instance().getJSExecutor();
                JSONObject result = executor.execJSON(jsCodeTmp, "getNextSource", new Object[]{serializedData});

                if (result != null) {
                    String source = result.optString("source");
                    if (source != null) {
                        ret = mSources.get(source);
                    }
                }
            }
        }

        return ret;
    }

	/**
	 *
	 * @param location the location to be checked
     * @param ld locationdata of given location to add more info if needed to the state
     * @return a serialized state representing current state as json
     */
	protected String serialize(String location, LocationData ld) {

        String ret = null;

        try {
            JSONObject gameState = new JSONObject();

            gameState.put("locationToCheck", location);

            // prepare and set dic regarding recorded shows for every location
            JSONObject locationShows = new JSONObject();
            // Show counts are sent for every configured location, not just the one being checked.
            for (String l : mLocations.keySet()) {
                locationShows.put(l, mLocations.get(l).shows);
            }
            gameState.put("locationShows", locationShows); // dic

            // prepare and set current session number
            gameState.put("currentSessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());

            int level = ((GlobalData) ServiceManager.instance().getGlobalData()).getLevel();

            // Example: level 5 gives currentLevel 5 and checkLevel true. Level 0 gives checkLevel
            // false and no currentLevel key.
            if (level > 0) {
                gameState.put("currentLevel", level);
                gameState.put("checkLevel", true);
            } else {
                gameState.put("checkLevel", false);
            }


            // total session time
            gameState.put("totalSessionTime", (int)(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 1000));

            // total game time
            gameState.put("totalGameTime", (int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000));

            // currentlocation reports count set default 0
            gameState.put("locationReportCount", ld.reports);

            // serialize mLastSessionStartSeenSessionNumber
            gameState.put("lastSessionStartSessionNumber", mLastSessionStartSeenSessionNumber);

            // serialize timeIntervalSequenceIndex
            gameState.put("timeIntervalSequenceIndex", mTimeIntervalSequenceIndex);

            // time passed since last popup was shown
            long timePassSinceLastPopupDisplay = -1;
            // Example: closed at 1000 and serialized at 1300 gives 300. If no non-forced location
            // has closed, -1 is sent.
            if (mLastDisaplyTime == -1){
                Log.d(TAG, "serialize: timePassSinceLastPopupDisplay: was not displayed yet");
            } else {
                timePassSinceLastPopupDisplay = Utils.now() - mLastDisaplyTime;
                Log.d(TAG, "serialize: timePassSinceLastPopupDisplay: " + timePassSinceLastPopupDisplay);
            }
            gameState.put("timeSinceLastPopupDisplay", timePassSinceLastPopupDisplay);

            // prepare and set type (source) views counter
            JSONObject sourceTypeDisplayCount = new JSONObject();
            Set<String> sourceNames =  mSources.keySet();
            for (String s : sourceNames) {
                Source source =  mSources.get(s);
                sourceTypeDisplayCount.put(s, source.getTotalNumOfAppearancesInSession(location));
            }
            gameState.put("sourceTypeDisplayCount", sourceTypeDisplayCount); // dic

            // game states
            gameState.put("isPsdkReady", mIsPsdkReady);
            gameState.put("locationMgrEnabled", mEnable);

            JSONObject jsonContainer = new JSONObject();
            // The script receives the whole fetched configuration, including timeIntervalSequence
            // and the locations object.
            JSONObject config = mConfigurationFetcher.getJSONObject();
            jsonContainer.put("locationMgrConfig", config);
            jsonContainer.put("gameState", gameState);

            ret = jsonContainer.toString();
        } catch (JSONException e) {
            Log.e(TAG, "failed to serialize info. exception - " + e.getMessage());
        }

        return ret;
    }
}
