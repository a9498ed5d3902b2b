/*
 * Fans analytics calls out to up to three agent objects loaded by class name through reflection,
 * and forwards purchase reports to other services held by ServiceManager. The constructor builds
 * one StorageManager and creates each agent with the same app info, config map, storage manager,
 * lifecycle manager and delegate. It then registers the storage manager for lifecycle callbacks
 * and replays any cached install referrer event. Most calls find their target agent by runtime
 * class name, so an agent whose class could not be loaded is skipped. Events pick their agents
 * through a bit mask, and each picked agent receives its own copy of the parameters.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl implements Analytics, AnalyticsExt, Language {

	/**
	 * Geo value added to purchase events; "NA" is sent while it is null.
	 */
	protected String mGeoCode;
	/**
	 * Holds the agents built by createAgent. Lookups match on each agent's runtime class name, so
	 * normal construction leaves at most one agent per class here.
	 */
	protected Set<AnalyticsAgent> mAgents;
	protected String mPsdkLanguage;
	protected PublishingSDKAppInfo mAppInfo;
	/**
	 * Created per instance and handed to every agent, so all agents share one storage manager; it
	 * is also registered with the lifecycle manager.
	 */
	protected StorageManager mStorageManager;
	protected AnalyticsDelegate mDelegate;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
	
	public static final String TAG = AnalyticsImpl.class.getSimpleName();
	
	public static final String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";
	public static final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
	public static final String PSDK_CLS_NAME_FLURRY = "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
	
	protected AnalyticsImpl () {
	}
	
	/**
	 * The fields must be set before the createAgent calls, because createAgent passes mAppInfo,
	 * mStorageManager, mAppLifeCycleMgr and mDelegate to each agent constructor and adds the
	 * result to mAgents.
	 */
	protected AnalyticsImpl (PublishingSDKAppInfo appInfo, Map<String, Object> configMap, AnalyticsDelegate delegate, AppLifeCycleMgr lifeCycleMgr) {
		mAppInfo = appInfo;
		mAppLifeCycleMgr = lifeCycleMgr;
		mDelegate = delegate;
		mStorageManager = new StorageManager(mAppInfo);
		mAgents = new HashSet<AnalyticsAgent>();

		// A failed agent load is only logged, so the instance still works with fewer agents. The
		// order of these calls does not affect dispatch, which looks agents up by name.
		createAgent(PSDK_CLS_NAME_DELTA_DNA, configMap);
		createAgent(PSDK_CLS_NAME_TT_ANALYTICS, configMap);
		createAgent(PSDK_CLS_NAME_FLURRY, configMap);
		
		mAppLifeCycleMgr.register(mStorageManager);
		// report a pending install referrer event, if one was cached
		PublishingSDKFileUtils psdkFileUtils = new PublishingSDKFileUtils();
		// The event is read from ttpsdk/ir.json under the cache dir. It is replayed only after the
		// agents exist, so the mask-2 agent can receive it.
		String irFilePath = mAppInfo.getCacheDir() + "/ttpsdk/ir.json";
		if (psdkFileUtils.isFileExist(irFilePath)) {
			String contentDataString = psdkFileUtils.getStringFromFile(irFilePath);
			if (contentDataString != null && !contentDataString.isEmpty()) 
            {
                try {
                	JSONObject irJSONObject = new JSONObject(contentDataString);
					logEvent(2L, "ApplicationInstalled", irJSONObject, false, true);
					// The file is removed only after a successful parse, so content that fails to
					// parse stays and is tried again on the next construction.
					psdkFileUtils.removeFile(irFilePath);
				} catch (JSONException e) {
					 Log.e(TAG, "failed to parse json in - " + irFilePath + ". exception - " + contentDataString);
				}
            }
		}
		
		Log.d(TAG, "PSDK FULL VERSION 4.10.0.0.11");

	}

	/**
	 * The agent class needs a public constructor taking exactly (PublishingSDKAppInfo, Map,
	 * StorageManager, AppLifeCycleMgr, AnalyticsDelegate). Any lookup, access or constructor
	 * failure is logged and no agent is added, so the caller never sees an exception.
	 */
	public void createAgent(String className, Map<String, Object> configMap) {
		Class<?> agentClass;
		AnalyticsAgent agent = null;
		
		try {
			agentClass = Class.forName(className);
			Constructor<?> constructor = agentClass.getConstructor(PublishingSDKAppInfo.class, Map.class, StorageManager.class, AppLifeCycleMgr.class, AnalyticsDelegate.class);
			agent = (AnalyticsAgent) constructor.newInstance(mAppInfo, configMap, mStorageManager, mAppLifeCycleMgr, mDelegate);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		} catch (InstantiationException e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
		}
		
		if (agent != null) {
		
			synchronized (this) {
				mAgents.add(agent);				
			}
		}
	}
	
	///////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////	

	@Override
	public void logEvent(long analyticsMask, String logName, JSONObject params, boolean isTimed) {
		// Non-internal by default; the five-argument overload does the routing.
		logEvent(analyticsMask, logName, params, isTimed, false);
	}

	// mask bits: 1 - Flurry, 2 - TT analytics, 4 - DeltaDNA
	@Override
	public void logEvent(long analyticsMask, String logName, JSONObject params, boolean isTimed, boolean isInternal) {
		// Example: mask 3 (binary 011) sets bits 1 and 2, reaching the PSDK_CLS_NAME_FLURRY and
		// PSDK_CLS_NAME_TT_ANALYTICS agents but not the delta one. Mask 7 reaches all three, in
		// the order 1, 4, 2. Bits above 4 are ignored.
		try {
		
			if ((analyticsMask & 1L) == 1L) {
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_FLURRY);
				if (agent != null) {
					// Params are cloned by a toString round trip, so each agent gets its own
					// object and changes one agent makes cannot reach the caller or the other
					// agents. A null params becomes an empty object.
					agent.logEvent(logName, params != null ? new JSONObject(params.toString()) : new JSONObject(), isTimed, isInternal);
				}
			}
			
			if ((analyticsMask & 4L) == 4L) {
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
				if (agent != null) {
					JSONObject paramsObject;
					if (params == null) {
						paramsObject = new JSONObject();
					} else {
						paramsObject = params;
					}
					agent.logEvent(logName, new JSONObject(paramsObject.toString()), isTimed, isInternal);
				}
			}
			
			if ((analyticsMask & 2L) == 2L) {
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
				if (agent != null) {
					JSONObject paramsObject;
					if (params == null) {
						paramsObject = new JSONObject();
					} else {
						paramsObject = params;
					}
					agent.logEvent(logName, new JSONObject(paramsObject.toString()), isTimed, isInternal);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to log event due to json exception - " + e.getMessage());
		}
	}

	@Override
	public void endLogEvent(String logName, Object params) {
		
		if ((! (params instanceof JSONObject)) && (! (params instanceof Map))) {
			Log.e(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
		}
		
		if (params instanceof JSONObject) {
			for (AnalyticsAgent  agent : mAgents) {
				agent.endTimedEvent(logName, (JSONObject) params);
			}
		} else if ( ((params instanceof Map) || (params == null)) ) {
			try {
				JSONObject paramsObj;
				
				if (params == null) {
					paramsObj = new JSONObject();
				} else {
					paramsObj = new JSONObject((Map) params);
				}
				endLogEvent(logName, paramsObj);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} 
		
	}
	
	@Override
	public void logComplexEvent(String logName, JSONObject params) {
		// Mask 4 sends an untimed, non-internal event only to the PSDK_CLS_NAME_DELTA_DNA agent.
		logEvent(4L, logName, params, false);
	}	
	
	@Override
	public boolean requestEngagement(String decisionPoint, JSONObject params) {
		// Returns false when that agent was not created.
		boolean ret = false;
		
		AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			ret = agent.requestEngagement(decisionPoint, params);
		}
		return ret;
	}

	@Override
	public void logEvent(String logName, Map<String, String> params, boolean isTimed) {
		// The String map is converted to JSON and sent with mask 3, that is, to the bit-1 and
		// bit-2 agents.
		logEvent(3L, logName, new JSONObject(params), isTimed);
	}
	
	///////////////////////////////////////////
	// Language
	///////////////////////////////////////////	
	@Override
	public void setLanguage(String languageCode) {
		mPsdkLanguage = languageCode;
		
		// The code is stored first in every case. The event then goes through the analytics held
		// by ServiceManager rather than this instance, and is skipped when none is registered.
		if (ServiceManager.instance().getAnalytics() != null) {
			JSONObject params;
			try {
				params = new JSONObject();
				params.put("Language Code", mPsdkLanguage);
				ServiceManager.instance().getAnalytics().logEvent(3L, "Selected App Language", params, false, true);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Linear scan that returns the first agent whose class name exactly equals the given fully
	 * qualified name, or null if no such agent was created.
	 */
	public AnalyticsAgent getAgent(String agentClassName) {
		AnalyticsAgent ret = null;
		
		for (Iterator<AnalyticsAgent> iterator = mAgents.iterator(); iterator.hasNext(); ) {
			AnalyticsAgent next = iterator.next();
			if (next.getClass().getName().equals(agentClassName)) {
				ret = next;
				break;
			}
		}
		return ret;
	}

	@Override
	public String getCustomerUserId() {
		// Stays null when the PSDK_CLS_NAME_DELTA_DNA agent is absent.
		String ret = null;
		
		AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			ret = agent.getCustomerUserId();
		}
		
		return ret;
	}

	@Override
	public String getFlurryAPIKey() {
		// Stays null when the PSDK_CLS_NAME_FLURRY agent is absent.
		String ret = null;
		
		AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_FLURRY);
		if (agent != null) {
			ret = agent.getFlurryAPIKey();
		}
		
		return ret;
	}

	@Override
	public void reportPurchase(String price, String currencyCode, String productID) {
		report("reportPurchase", price, currencyCode, productID);
	}

	@Override
	public void reportValidPurchase(String price, String currencyCode, String productID) {
		report("reportValidPurchase", price, currencyCode, productID);
		
	}
	
	/**
	 * A null price, currency, product, geo, test name or test group is sent as the string "NA".
	 * The event goes to mask 3 and is marked internal.
	 */
	public void report(String reportName, String price, String currencyCode, String productID) {
 
		try {
			JSONObject params = new JSONObject();
			params.put("Purchase sum", price != null ? price : "NA");
			params.put("Currency code", currencyCode != null ? currencyCode : "NA");
			params.put("Product ID", productID != null ? productID : "NA");
			params.put("Geo", mGeoCode != null ? mGeoCode : "NA");

			// Global data is made before analytics and always holds an experiment; a psdk.json
			// without one gives no name or group here.
			String abTestGroup = getExperimentGroup();
			String abTestName = getExperimentName();
			params.put("Test Name", abTestName != null ? abTestName : "NA");

			params.put("Test Group", abTestGroup != null ? abTestGroup : "NA");

				logEvent(3L, reportName, params, false, true);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This forwarding sits outside the try, so the services from getAppsFlyer() and
		// getSingular() still get price and currency even if building the JSON failed. The product
		// ID is not passed to them.
		if (ServiceManager.instance().getAppsFlyer() != null) {
			ServiceManager.instance().getAppsFlyer().reportPurchase(price, currencyCode);
		}
		
		if (ServiceManager.instance().getSingular() != null) {
			ServiceManager.instance().getSingular().reportPurchase(price, currencyCode);
		}		
	}

	@Override
	public void reportPurchaseStatus(String price, String currencyCode, String productID, String purchaseStatus) {
		
		try {
			JSONObject params = new JSONObject();
			params.put("Purchase sum", price != null ? price : "NA");
			params.put("Currency code", currencyCode != null ? currencyCode : "NA");
			params.put("Product ID", productID != null ? productID : "NA");
			params.put("Geo", mGeoCode != null ? mGeoCode : "NA");
			// purchaseStatus is not defaulted to "NA". Because org.json's put removes the key for
			// a null value, a null status leaves the event with no Status field.
			params.put("Status", purchaseStatus);
			logEvent(3L, "receiptStatus", params, false, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void addExtras(JSONObject extras) {
		// Extras go only to the PSDK_CLS_NAME_DELTA_DNA agent and are dropped if it was not
		// created.
		AnalyticsAgent deltaDNAAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (deltaDNAAgent != null) {
			deltaDNAAgent.addExtras(extras);
		}
	}
	
	/**
	 * Reads the group of the experiment in ServiceManager's global data, which must be a
	 * GlobalData for the cast to succeed.
	 */
	protected String getExperimentGroup() {
		return ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
	}

	protected String getExperimentName() {
		return ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getName();
	}

	@Override
	public void reportAttributionEvent(Map<String, String> params) {
		// Attribution data reaches only the PSDK_CLS_NAME_DELTA_DNA agent; nothing happens if that
		// agent is absent.
		AnalyticsAgent deltaDNAAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (deltaDNAAgent != null) {
			deltaDNAAgent.reportAttributionEvent(params);
		}		
	}	
	
}
