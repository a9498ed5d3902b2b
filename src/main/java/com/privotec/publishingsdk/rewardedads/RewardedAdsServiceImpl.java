/*
 * Keeps a waterfall of rewarded-video ad provider bridges built from fetched configuration, and
 * exposes readiness checks, ad showing and lifecycle forwarding over it. The constructor registers
 * for app lifecycle events and connectivity broadcasts and starts a configuration fetch. When the
 * fetch finishes while online, initAdProviders runs on the UI thread: it reads the "rvProviders"
 * array, reuses or reflectively creates bridges, and splits them into the waterfall list and an
 * unused list. showAd tries bridges in waterfall order and plays the first ready one, logs an
 * analytics event, hides banners, and opens a five-second window in which isAdReady and showAd
 * report true. The bridge that last had showAd called receives pause and resume callbacks until a
 * resume clears it.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider lists and the shared delegate are created only by the public constructor with
 * non-null keys; otherwise they stay null, which the null checks in isAdReady, showAd and
 * isAdPlaying allow for.
 */
public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, RewardedAdsService {
    
	protected static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();
    
    /**
     * Set at construction and refreshed by the connectivity receiver; when false, isAdReady
     * reports false and onConfigurationFetched skips building providers.
     */
    protected boolean 								mConnectivity;					/**	Indication for internet connectivity */
    protected AdsProviderDelegate 					mAdsProviderDelegate = null;	/**	Delegate shared by all providers; receives connectivity and banner status updates */
    protected List<AdsProviderBridgeImpl> 			mAdsProvidersWaterfall = null;	/**	Providers List. This list is the primary list to loop ir order to understand if an ad is read and from what provider/network */
    protected List<AdsProviderBridgeImpl> 			mAdsProvidersUnused = null;		/**	Unused Providers. This list is the secondary list which holds all instantiated providers that are currently unused */
    protected JSONArray 							mProvidersArray = null;		/**	Current providers array as received from the configuration */
    protected Activity 								mActivity;						/**	The Activity, saved in the service's constructor */
    /**
     * Assigned in showAd before the bridge's own showAd call, even when that call returns false,
     * and cleared in onResume after forwarding.
     */
    protected AdsProviderBridge 					mCurrentlyPlayingProvider = null;	/**	Indication for currently playing rewarded ad */
    protected ConfigurationFetcherHelper 			mConfigurationFetcherHelper;
    /**
     * Banner visibility captured at the moment an ad starts, passed to the shared delegate through
     * updateBannersWasShownStatus.
     */
    protected boolean 								mBannerIsShown;
    /**
     * Volatile because a Timer thread clears it while UI-thread calls to isAdReady and showAd read
     * it.
     */
    private volatile boolean								mShowInProcess;

    protected RewardedAdsServiceImpl() {

    }
    
	public RewardedAdsServiceImpl(RewardedAdsDelegate adsDelegate, Map<String, Object> keys, Activity activity, AppLifeCycleMgr appLifeCycleMgr) {
        if(keys == null) {
        	Log.d(TAG, "Keys are empty. Intialization Failed!");
            return;
        }

        mConnectivity = Utils.isNetworkAvailable(activity);
        mActivity = activity;
        // This service is passed as the helper's delegate, which is how onConfigurationFetched,
        // and through it initAdProviders, gets called.
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(keys, "rewardedAds", this);
        appLifeCycleMgr.register(this);
        initConnectivityManager(activity);

        mAdsProviderDelegate = new AdsProviderDelegate(this, adsDelegate, mConnectivity);
        mAdsProvidersWaterfall = new ArrayList<>();
        mAdsProvidersUnused = new ArrayList<>();
        mBannerIsShown = false;
		mShowInProcess = false;

		Log.d(TAG, "PSDK FULL VERSION 4.10.0.0.11");
	}

    /**
     * Registers a receiver for connectivity broadcasts; each broadcast recomputes network
     * availability and pushes it into the shared delegate, so every bridge sees the same status.
     */
    protected void initConnectivityManager(final Activity activity) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectivity = Utils.isNetworkAvailable(activity);
                mAdsProviderDelegate.updateConnectivityStatus(mConnectivity);
            }
        };
        activity.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Searches the waterfall first, then the unused list, matching names case-insensitively, and
     * returns the first hit or null. For example, a request for "Alpha-RV" finds a bridge whose
     * name is "alpha-rv".
     */
    protected AdsProviderBridgeImpl reuseObjectIfExist(String providerName) {
        AdsProviderBridgeImpl retval = null;
        if(mAdsProvidersWaterfall != null) {
            for(int i=0; i < mAdsProvidersWaterfall.size(); i++) {
                AdsProviderBridgeImpl provider = mAdsProvidersWaterfall.get(i);
                if(provider.mName.equalsIgnoreCase(providerName)) {
                    retval = provider;
                    break;
                }
            }
        }

        if(retval == null) {
            if(mAdsProvidersUnused != null) {
                for(int i=0; i < mAdsProvidersUnused.size(); i++) {
                    AdsProviderBridgeImpl provider = mAdsProvidersUnused.get(i);
                    if(provider.mName.equalsIgnoreCase(providerName)) {
                        retval = provider;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * A reused bridge is returned as is, without validating credentials or calling init again with
     * the new keys. A new bridge goes from class path to reflective instance to credential check
     * to init with the shared delegate. The result is null if the provider is blocked, unknown,
     * cannot be instantiated or has invalid credentials.
     */
    protected AdsProviderBridgeImpl createProvider(String provider, ConfigurationFetcherHelper keys) {
        AdsProviderBridgeImpl retval = reuseObjectIfExist(provider);
        if(retval == null) {
            String pathToClass = getClassPath(provider);
            if(pathToClass != null) {
                retval = createBridge(pathToClass);
                if (retval != null && retval.validateCredentials(keys)) {
                    retval.init(mAdsProviderDelegate, keys, mActivity);
                } else {
                    Log.e(TAG, "provider failed to initiate. provider - " + provider);
                    retval = null;
                }
            } else {
                Log.e(TAG, "could not find class for provider - " + provider);
            }
        }
        return retval;
    }

    /**
     * The consent instructor is consulted first; a blocked provider yields null just like an
     * unknown name, so createProvider logs both as a missing class. Name matching is
     * case-insensitive.
     */
    protected String getClassPath(String providerName) {
        String retval = null;
        if (((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).shouldBlock(providerName)) {
            return retval;
        }
        if(providerName.equalsIgnoreCase("admob-rv")) {
            retval = "com.privotec.rewardedads.providers.admob.AdmobBridge";
        } else if(providerName.equalsIgnoreCase("applovin-rv")) {
            retval = "com.privotec.rewardedads.providers.applovin.ApplovinBridge";
        } else if(providerName.equalsIgnoreCase("adcolony")) {
            retval = "com.privotec.publishingsdk.rewardedads.AdColonyBridge";
        } else if(providerName.equalsIgnoreCase("unity-ads")) {
            retval = "com.privotec.publishingsdk.rewardedads.UnityAdsBridge";
        } else if(providerName.equalsIgnoreCase("vungle")) {
            retval = "com.privotec.rewardedads.providers.vungle.VungleBridge";
        } else if (providerName.equalsIgnoreCase("mopub-rv")) {
            retval = "com.privotec.rewardedads.providers.mopub.MoPubBridge";
        } // *** NEW PROVIDER *** Add here your ad provider
        return retval;
    }

    /**
     * Loads the class by name and calls its no-argument declared constructor, made accessible so a
     * non-public constructor also works. Each reflection failure is logged with the calling
     * method's name, taken from the stack trace, and returns null.
     */
    protected AdsProviderBridgeImpl createBridge(String classPath) {
        AdsProviderBridgeImpl retval = null;
        Class<?> wantedClass = null;

        try {
            wantedClass = Class.forName(classPath);
            if(wantedClass == null) {
                return retval;
            }
        }
        catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
            return retval;
        }

        Constructor<?> ctor = null;
        try {
            ctor = wantedClass.getDeclaredConstructor();
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return retval;
        }
        catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return retval;
        }

        try {
            retval = (AdsProviderBridgeImpl)ctor.newInstance();
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return retval;
        }
        catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return retval;
        }
        catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return retval;
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return retval;
        }

        return retval;
    }

	/**
	 * Rebuilds the waterfall from the "rvProviders" array unless it matches the previous array
	 * position by position on the "provider" name alone. For example, a previous [a, b] and a new
	 * [A, b] count as equal and return early, while a new [b, a] differs, so order matters.
	 * Changed keys under unchanged names therefore trigger no rebuild.
	 */
	protected void initAdProviders( ) {
		Log.d(TAG, "Rewarded Ads :: Service :: Initializing ad providers");
		List<AdsProviderBridgeImpl> adsProvidersWaterfall = new ArrayList<AdsProviderBridgeImpl>();
		// mProvidersArray is overwritten before the comparison, so it already holds the new array
		// even when the method returns early.
		JSONArray prevProvidersArray = mProvidersArray;
		mProvidersArray = mConfigurationFetcherHelper.getJSONArray("rvProviders");
		// With no array configured, both existing lists are left unchanged.
		if(mProvidersArray == null) {
			Log.w(TAG, "no RV ads provider is configured");
		} else {
			// check here if we have anything to change, so we can skip the entire process
			try {
				if(prevProvidersArray!=null && prevProvidersArray.length() == mProvidersArray.length()) {
					boolean areEqual = true;
					for(int i=0; i<prevProvidersArray.length(); i++) {
						JSONObject prevProvider = prevProvidersArray.getJSONObject(i);
						JSONObject newProvider = mProvidersArray.getJSONObject(i);

						// A position where either entry is null is skipped, not treated as a
						// difference.
						if(prevProvider!=null && newProvider!=null) {
							if((prevProvider.has("provider") == true && newProvider.has("provider") == false) || (prevProvider.has("provider") == false && newProvider.has("provider") == true)) {
								areEqual = false;
								break;
							}

							if(prevProvider.has("provider") == true && newProvider.has("provider") == true && !prevProvider.getString("provider").equalsIgnoreCase(newProvider.getString("provider"))) {
								areEqual = false;
								break;
							}
						}
					}

					if(areEqual == true) {
						Log.d(TAG, "Rewarded Ads - no configuration change required");
						return;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse RV providers, exception: " + e.getMessage());
			}

			try {
				for(int i=0; i<mProvidersArray.length(); i++) {
					JSONObject providerJson = mProvidersArray.getJSONObject(i);
					if(providerJson != null) {
						// Each provider gets its own key set from its JSON entry, plus the
						// top-level "store" and "appVersion" values copied in so the bridge can
						// read them.
						ConfigurationFetcherHelper keys = new ConfigurationFetcherHelper(providerJson, null, null);
						keys.getMap().put("store", mConfigurationFetcherHelper.getString("store"));
						keys.getMap().put("appVersion", mConfigurationFetcherHelper.getString("appVersion"));
						String providerName = keys.getString("provider");
						if(providerName != null && providerName.length() > 0) {
							// Providers that fail to create are left out; the JSON array order
							// becomes the waterfall order that showAd follows.
							AdsProviderBridgeImpl objectBridge = createProvider(providerName, keys);
							if(objectBridge != null)
								adsProvidersWaterfall.add(objectBridge);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse RV providers, exception: " + e.getMessage());
			}
			
			// Runs on every rebuild that gets past the equality check.
			startVungleByReflection();

			/* Get all provider that are missed from this new list and were created before */
			Map<String, AdsProviderBridgeImpl> allProviders = new HashMap<String, AdsProviderBridgeImpl>();
			for(int i=0; i<mAdsProvidersWaterfall.size(); i++) {
				AdsProviderBridgeImpl provider = mAdsProvidersWaterfall.get(i);
				allProviders.put(provider.mName, provider);
			}
			for(int i=0; i<mAdsProvidersUnused.size(); i++) {
				AdsProviderBridgeImpl provider = mAdsProvidersUnused.get(i);
				allProviders.put(provider.mName, provider);
			}

			List<AdsProviderBridgeImpl> providersUnused = new ArrayList<AdsProviderBridgeImpl>();
			for (String key : allProviders.keySet()) {
				boolean add = true;
				AdsProviderBridgeImpl allProvider = allProviders.get(key);
				for(AdsProviderBridgeImpl newProvider : adsProvidersWaterfall) {
					if(newProvider.mName.equalsIgnoreCase(allProvider.mName)) {
						add = false;
						break;
					}
				}
				if(add)
					providersUnused.add(allProvider);
			}

			// Both lists are swapped together under the lock. The delegate marks every waterfall
			// bridge enabled and every unused bridge disabled.
			synchronized (this) {
				mAdsProvidersWaterfall = adsProvidersWaterfall;
				mAdsProvidersUnused = providersUnused;

				StringBuilder str = new StringBuilder();
				for(AdsProviderBridgeImpl provider : mAdsProvidersWaterfall) {
					mAdsProviderDelegate.setProviderEnableState(true, provider.mName);
					str.append(provider.mName).append(", ");
				}
				Log.d(TAG, "Valid Providers in waterfall: " + str);

				str = new StringBuilder();
				for(AdsProviderBridgeImpl provider : mAdsProvidersUnused) {
					mAdsProviderDelegate.setProviderEnableState(false, provider.mName);
					str.append(provider.mName).append(", ");
				}
				Log.d(TAG, "Unvalid Providers: " + str);
			}
		}
	}

	/**
	 * During the show window this returns true without asking any bridge. When offline it returns
	 * false. Otherwise it ORs every bridge's answer, calling isAdReady on each one because |= does
	 * not short-circuit.
	 */
	@Override
	public boolean isAdReady() {
		boolean retval = false;
		if (mShowInProcess) return true;
		if(mConnectivity && mAdsProvidersWaterfall != null) {
			for(AdsProviderBridge bridge:mAdsProvidersWaterfall) {
				retval |= bridge.isAdReady();
			}
		}
		Log.d(TAG, "isAdReady returned " + (retval?"YES":"NO"));
		return retval;
	}

	/**
	 * Returns false if an ad is already playing, and true without doing anything during the show
	 * window. Only the first ready bridge is tried: the loop breaks after its showAd call even if
	 * that call fails. Connectivity is not checked here.
	 */
	@Override
	public boolean showAd() {
		boolean retval = false;			
		if (!isAdPlaying()) {
			if (mShowInProcess) return true;
			Log.d(TAG, "Trying to show ad");
			if(mAdsProvidersWaterfall != null) {
				for(AdsProviderBridge bridge:mAdsProvidersWaterfall) {
					if(bridge.isAdReady()) {
						mCurrentlyPlayingProvider = bridge;
						retval = bridge.showAd();

						if (retval) {
							try {
								// The provider appears in the event under its short name, with
								// rvShown set to 1 and the other counts set to 0.
								String shortName = shortName();
								JSONObject adShowEvent = new JSONObject();
								adShowEvent.put("platform", "ANDROID");
								adShowEvent.put("adProvider", shortName);
								adShowEvent.put("adProviderVersion", "NA");
								adShowEvent.put("adType", "REWARDED_VIDEO");
								adShowEvent.put("adStatus", "show");
								adShowEvent.put("rvShown", 1);
								adShowEvent.put("interShown", 0);
								adShowEvent.put("bannerShown", 0);
								adShowEvent.put("location", "NA");
								// The event is logged only when an analytics service is available.
								if (getServiceManager().getAnalytics() != null) {
									getServiceManager().getAnalytics().logEvent(
											4L,
											"adShow",
											adShowEvent, false, true);
								}
							} catch (JSONException e) {
								Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
							}
						}
						
						// The show window and banner hiding happen only when a banners service
						// exists, so without banners mShowInProcess is never set.
						if (retval && (getServiceManager() != null) && (getServiceManager().getBanners() != null)) {
							setShowInProcess(true);
							// The timer clears the flag after 5000 ms and cancels itself so its
							// thread ends.
							final Timer t = new Timer();
							t.schedule(new TimerTask() {
							  public void run() {
								  setShowInProcess(false);
								  t.cancel();
							  }
							}, 5000);
							
							// Visibility is read before hiding, so the delegate learns whether
							// banners were up when the ad began.
							mBannerIsShown = getServiceManager().getBanners().isShown();
							mAdsProviderDelegate.updateBannersWasShownStatus(mBannerIsShown);
							if (mBannerIsShown) {
							    getServiceManager().getBanners().hide();
							}
						}
						break;
					}
				}
			}
		}
		return retval;
	}
	
	/**
	 * Lower-cases the playing bridge's name and cuts it at the first hyphen: "Alpha-RV" gives
	 * "alpha", "beta" stays "beta". With no playing bridge the result is "NA".
	 */
	String shortName() {
		String shortName = "NA";
		if (mCurrentlyPlayingProvider != null) {
			shortName = mCurrentlyPlayingProvider.getName().toLowerCase();
			int endIndex = shortName.indexOf("-");
			if (endIndex != -1) {
				shortName = shortName.substring(0, endIndex);
			}
		}
		return shortName;
	}
	
	void setShowInProcess(boolean value) {
		mShowInProcess = value;
		Log.d(TAG, "mShowInProcess: " + mShowInProcess);
	}
	
	/**
	 * Asks the shared delegate; returns false when the delegate was never created.
	 */
	@Override
	public boolean isAdPlaying() {
		boolean retval = false;
		if(mAdsProviderDelegate != null) 
			retval = mAdsProviderDelegate.isAdPlaying();

		return retval;
	}

	/**
	 * Forwards the resume state to the bridge that last had showAd called, then clears it, so only
	 * the first resume after a show reaches that bridge.
	 */
	@Override
	public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
		Log.d(TAG, "onResume");
		if(mCurrentlyPlayingProvider != null) {
			mCurrentlyPlayingProvider.onResume(resumeState);
			mCurrentlyPlayingProvider = null;
		}
	}

	/**
	 * Forwards the pause but keeps the reference, so the following onResume still reaches the same
	 * bridge.
	 */
	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused");
		if(mCurrentlyPlayingProvider != null) {
			mCurrentlyPlayingProvider.onPaused();
		}
	}

	public boolean testWaterfall(String providerWithError, int numberOfErrorsInProvider) {
		return false;
	}

	@Override
	public void onConnectivityChanged() {
	}

	/**
	 * The succeeded flag is ignored. When offline nothing happens, so providers are built only by
	 * a later fetch while online. initAdProviders is posted to the UI thread.
	 */
	@Override
	public void onConfigurationFetched(boolean succeeded) {
		if(mConnectivity) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initAdProviders();
				}
			});
		}
	}

	protected ServiceManager getServiceManager() {
		return ServiceManager.instance();
	}

	/**
	 * Looks up a wrapper class by name and silently does nothing if it is absent. Otherwise it
	 * calls the class's static getInstance, then start on the returned instance. Reflection errors
	 * are only printed.
	 */
	protected void startVungleByReflection(){
		Class<?> myClass = null;

		try {
			myClass = Class.forName("com.privotec.wrappers.vungle.VungleWrapper");
			if(myClass == null) {
				return ;
			}
		} catch (ClassNotFoundException e) { }

		if(myClass != null) {
			Method getInstanceMethod;
			try {
				getInstanceMethod = myClass.getMethod("getInstance");
				Object vungleWrapperInstance = getInstanceMethod.invoke(null);
				if(vungleWrapperInstance == null){
					return;
				}

				Method startMethod = myClass.getMethod("start");
				startMethod.invoke(vungleWrapperInstance);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
