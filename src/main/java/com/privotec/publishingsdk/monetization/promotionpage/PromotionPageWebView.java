/*
 * Shows a promotion page from a local file URL in a WebView, either laid over the current
 * activity's root view or in PromotionPageWebViewActivity, and turns requests made by the page
 * into SDK actions. openUrl records the store, mode, location and activity, formatUrl appends
 * device, session and user data as query parameters, and then the page is loaded. The page talks
 * back by navigating to URLs with the privotec scheme, whose JSON response lists actions that
 * parseResponse sends to the handle methods. Most state sits in static fields, so every instance
 * shares one web view, activity, delegate and location, and closing clears the view, the activity
 * and the delegate.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchase;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PromotionPageWebView {
	protected static final String TAG = PromotionPageWebView.class.getSimpleName();
	/**
	 * Static, so a second instance replaces the view, activity, page, delegates, layer, location,
	 * mode and IAP snapshot of the first; the close path and isDisplayed read these shared values.
	 */
	protected static WebView mWebView;
	protected static Activity mActivity;
	protected static PromotionPage mPromotionPage;
	protected static LocationInternalDelegate mDelegate;
	protected static InAppDelegate mInAppDelegate;
	/**
	 * Set only by the back key listener, so isClosedByBackButton tells a back-key close apart from
	 * a close requested by the page or by closeWebView.
	 */
	protected boolean mClosedByBackButton;
	protected static ViewGroup mMainLayer;
	protected Intent mIntent;
	protected static String mLocation;
	protected static String mMode;
	protected static String mSceneName;
	protected static int mCurrencyBalance;
	protected String mStore;
	protected String mPromotionPageDir;
	protected WebViewDelegate mWebViewDelegate;

	public PromotionPageWebView() {}
	
	/**
	 * For an IAP campaign page, takes a snapshot of the scene name and the "coins" balance, which
	 * formatUrl and handleInAppPurchase later report. In that case inAppDelegate must be non-null,
	 * since it is used without a check.
	 */
	public PromotionPageWebView(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate, PromotionPage promotionPage, InAppDelegate inAppDelegate) {
		mDelegate = delegate;
		mPromotionPage = promotionPage;
		mWebViewDelegate = webViewDelegate;
		mClosedByBackButton = false;
		mInAppDelegate = inAppDelegate;
		if ((mPromotionPage != null)&&(mPromotionPage.isIapCampaign())){
			mSceneName = mInAppDelegate.getSceneName();
			mCurrencyBalance = mInAppDelegate.getCurrencyBalance("coins");
		}
	}
	
	public void openUrl(String url, Activity activity, String store,
			String location, boolean sendIDFA, boolean openOnNewActivity, String mode, Map<String, String> queryInfo) {
		
		mMode = mode;
		mStore = store;
		mLocation = location;
		mActivity = activity;
		mPromotionPageDir = url.substring("file://".length(), url.lastIndexOf("/"));
		if (openOnNewActivity) {
			startOnNewActivity(url, activity, sendIDFA, location, queryInfo);
		} else {
			start(url, activity, sendIDFA, location, queryInfo);
		}
		// Starts the duration event that closeWebViewOnUiThread ends by the same name when the
		// delegate is still set.
		ServiceManager.instance().getAnalytics().logEvent(3L, "TT Stand Usage / Duration", null, true, true);
		
	}

	/**
	 * Builds the web view in code and adds it to the activity's root decor view, so the page
	 * covers the whole window. Only if that root view is present are the client, the key listener
	 * and the page load set up.
	 */
	protected void start(String url, Activity activity, boolean sendIDFA, String location ,Map<String, String> queryInfo) {
		mActivity = activity;
		
		mWebView = new WebView(activity);
		// Caching is off and JavaScript is on, so each open fetches fresh content and the page's
		// scripts can run.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Lets the page's media start without a tap; this setting exists only from API 17.
			mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		// A zero color makes the view transparent, so only what the page draws covers the
		// activity.
		mWebView.setBackgroundColor(0);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Scripts in the file page may not read other file URLs or cross origins; these
			// setters exist only from API 16.
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		mMainLayer = (ViewGroup)activity.getWindow().getDecorView().getRootView();
		if (mMainLayer != null) {
			mMainLayer.addView(mWebView);
			
			mWebView.setWebViewClient(new WebViewClient() {

				// "privotec" scheme URLs carry a JSON "response" query parameter with the actions to run
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					String action = null;
					Uri uri = Uri.parse(url);
					// Only privotec URLs are taken over, and returning true stops the WebView from
					// loading them; every other URL loads as usual.
					if (uri.getScheme().compareTo("privotec") == 0) {
						result = true;
						// Looks through the query for the first "response" key and URL-decodes its
						// value, for example "?x=1&response=%7B%22actions%22%3A%5B%5D%7D" gives
						// {"actions":[]}. Pairs with no value are skipped.
						String[] split = url.split("\\?");
						if (split.length > 1) {
							String[] splitKeyValues = split[1].split("&");
							for (String splitKeyValue : splitKeyValues) {
								String[] splitKeyAndValue = splitKeyValue.split("=");
								try {
									String key = URLDecoder.decode(splitKeyAndValue[0], "UTF-8");
									if (splitKeyAndValue.length > 1) {
										if (key.compareTo("response") == 0) {
											action = URLDecoder.decode(splitKeyAndValue[1], "UTF-8");
											break;
										}
									}
								} catch (UnsupportedEncodingException e) {
									Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
								}
							}
						}
						if (action == null) {
							Log.d(TAG, "not action parameter: " + url);
						}
						// Called even when no response was found; parseResponse ignores a null
						// value. Passing true allows playSound actions.
						parseResponse(action, true);
					}
					return result;
				}

				@Override
				public void onPageFinished(WebView webview, String url) {
					super.onPageFinished(webview, url);
					if (mDelegate != null) {
						// Reports the page as shown only after it finishes loading, not when
						// loadUrl is called.
						mDelegate.onShown(mLocation, PromotionPageWebView.this);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// The failure is reported to the delegate before the default handling runs;
					// the view stays attached until a close.
					if (mDelegate != null) {
						mDelegate.onShowFailed(mLocation, PromotionPageWebView.this);
					}
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

			});
			mWebView.setOnKeyListener(
					new OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean result = false;
							// The back key is consumed and closes the page with no action data, so
							// the close event logs "unknown" for scroll and skin type.
							if( KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
								mClosedByBackButton = true;
								handleActionClose(null);
								result = true;
							}
							return result;
						}
					}
					);

			// Query data is built after the listeners are set, then the page is loaded and given
			// focus so that the key listener gets the back key.
			String urlModified = formatUrl(url, activity,  sendIDFA,  location, queryInfo);
			
			mWebView.loadUrl(urlModified);
			mWebView.requestFocus();
		}
	}

	public boolean isClosedByBackButton() {
		return mClosedByBackButton;
	}

	/**
	 * Runs the "actions" array in order. A "close" stops the loop, so actions after it never run,
	 * while click and iap each close the page themselves and the loop goes on. Unknown types are
	 * skipped without a log. A JSON error stops the remaining actions.
	 */
	protected void parseResponse(String response, boolean playSound) {
		if (response != null) {
			try {
				JSONObject jsonResponse = new JSONObject(response);
				
				if (jsonResponse.has("actions") == false) {
					Log.d(TAG, "response json do not contain the key 'actions'");
				} else {
					JSONArray jsonArray = jsonResponse.getJSONArray("actions");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonAction = jsonArray.getJSONObject(i);
						if (jsonAction.has("type") == true) {
							String type = jsonAction.getString("type");
							if (type.compareTo("click") == 0) {
								handleActionClick(jsonAction);
							} else if (type.equals("iap")) {
								handleInAppPurchase(jsonAction);
							} else if (type.compareTo("impressions") == 0) {
								handleActionImpressions(jsonAction);
							} else if (type.compareTo("close") == 0) {
								handleActionClose(jsonAction);
								break;
							} else if (type.compareTo("analytics") == 0) {
								handleActionAnalytics(jsonAction);
							} else if ((type.compareTo("playSound") == 0)&&(playSound)) {
								handleActionPlaySound(jsonAction);
							}
						} else { 
							Log.d(TAG, "response json contain action with no type");
						}
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "failed to parse response: " + response);
			}
		}
	}

	protected void handleActionAnalytics(JSONObject jsonAction) {
		try {
			if (jsonAction.has("eventName") == false) {
				Log.e(TAG, "failed to parse action 'analytics', 'eventName' is missing");
			} else {
				String eventName = jsonAction.getString("eventName");
				
				// Picks the provider value from the "provider" string: "ddna" gives 4,
				// "ttanalytics" gives 2, and any other or missing value keeps 1.
				long providers = 1L;
				if (jsonAction.has("provider") == false) {
					Log.e(TAG, "No provider was specified, event will be logged to flurry");
				} else {
					String provider = jsonAction.getString("provider");
					if (provider.equals("ddna")) {
						providers = 4L;
					} else if (provider.equals("ttanalytics")) {
						providers = 2L;
					}
				}
				
				JSONObject params = new JSONObject();
				if (jsonAction.has("params") == true) {
					// The page's own params object is reused, so the "mode" key below is added to
					// it or replaces a "mode" the page sent.
					params = jsonAction.getJSONObject("params");
				}
				// A null or empty mode is sent as "NA", so the event always carries a mode.
				if ((mMode != null)&&(mMode.isEmpty() == false)) {
					params.put("mode", mMode);
				} else {
					params.put("mode", "NA");
				}					
				ServiceManager.instance().getAnalytics().logEvent(providers, eventName, params, false, true);
				
			} 
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse action 'analytics', exception: " + e.getMessage());
			
		}
	}

	protected void handleActionPlaySound(JSONObject jsonAction) {
		try {
			if (jsonAction.has("fileName") == false) {
				Log.e(TAG, "failed to parse action 'playSound', 'fileName' is missing");
			} else {
				String fileName = jsonAction.getString("fileName");
				// An empty file name, or no web view delegate, means no sound is played. The path
				// is the page folder plus the name, for example "/a/b" and "tap.mp3" give
				// "/a/b/tap.mp3".
				if ((fileName != null)&&(fileName.length() != 0)) {
					if (mWebViewDelegate != null) {

						String audioUrl = mPromotionPageDir + "/" + fileName;
						mWebViewDelegate.onPlaySound(audioUrl);
					}
						
				}
			} 
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
			
		}
	}


	/**
	 * Reads the optional scroll and skinType values, each "unknown" when missing, and does the
	 * close on the UI thread because it detaches the view. A null action is allowed, as the back
	 * key and the click and iap handlers pass it.
	 */
	protected void handleActionClose(final JSONObject jsonAction) {
		if (mActivity == null) {
			Log.e(TAG, "mActivity is null !");
		} else {
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					String scroll = "unknown";
					String skinType = "unknown";
					try {
						if ((jsonAction == null)||(jsonAction.has("scroll") == false)) {
							Log.e(TAG, "missing 'scroll' in action 'close'");
						} else {
							scroll = jsonAction.getString("scroll");
						}
						if ((jsonAction == null)||(jsonAction.has("skinType") == false)) {
							Log.e(TAG, "missing 'skinType' in action 'close'");
						} else {
							skinType = jsonAction.getString("skinType");
						}
					} catch (JSONException e) {
						Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
					}
					closeWebViewOnUiThread(scroll, skinType);
				}
				
			}
			);
		}
	}


	/**
	 * Sends a request for each non-empty URL in impressionUrls, then passes every adUnitIds entry
	 * to the promotion page as one list.
	 */
	protected void handleActionImpressions(JSONObject jsonAction) {
		try {
			if (jsonAction.has("impressionUrls") == false) {
				Log.e(TAG, "an impressions action was sent without impressionUrls - will not send impression requests");
			} else {
				JSONArray jsonImpressionsArray = jsonAction.getJSONArray("impressionUrls");
				String impressionUrl;
				if (jsonImpressionsArray != null) {
					for (int i = 0; i < jsonImpressionsArray.length(); i++) {
						impressionUrl = jsonImpressionsArray.getString(i);
						
						if ((impressionUrl != null)&&(impressionUrl.length() > 0)) {
							ImpressionSender.getInstance().sendImpression(impressionUrl);
						}
					}
				}
			} 
				
			if (jsonAction.has("adUnitIds") == false) {
				Log.e(TAG, "failed to parse action 'impressions', 'adUnitIds' is missing");
			}
			JSONArray jsonArray = jsonAction.getJSONArray("adUnitIds");
			List<String> adUnitsId = new ArrayList<String>();
			String adUnitId;
			for (int i = 0; i < jsonArray.length(); i++) {
				adUnitId =  jsonArray.getString(i);
				adUnitsId.add(adUnitId);
			}
			mPromotionPage.updateAdUnitsImpressions(adUnitsId);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse action 'impressions', exception: " + e.getMessage());
		}
	}

	protected void handleInAppPurchase(JSONObject jsonAction) {
		try {
			// The action needs adUnitId, and either productId or all three of itemId, amount and
			// currencyId; for example {adUnitId, itemId, amount} without currencyId is refused.
			boolean actionHasMissingInfo = 
					!(jsonAction.has("adUnitId") && (jsonAction.has("productId") 
							|| (jsonAction.has("itemId") 
							&& jsonAction.has("amount") 
							&& jsonAction.has("currencyId"))));
			if (actionHasMissingInfo) {
				Log.e(TAG, "action 'inAppPurchase' sent by skin had missing information. Will not execute.");
			} else {
				// Is this a purchase for iab or sga product?
				boolean isIabProduct = jsonAction.has("productId");
				
				JSONObject iapEventParams = new JSONObject();
				iapEventParams.put("Ad Unit Name", jsonAction.optString("adUnitName", "NA"));
				iapEventParams.put("Promotion page impression ID", jsonAction.optString("promotionPageImpressionID", "NA"));
				
				iapEventParams.put("purchaseCampaignID", mPromotionPage.getId() != null ? mPromotionPage.getId() : "NA");
				iapEventParams.put("PSDK In app location", mLocation);
				iapEventParams.put("sceneName", mSceneName != null ? mSceneName : "NA");
				iapEventParams.put("currencyBalance", String.valueOf(mCurrencyBalance));
				iapEventParams.put("purchaseType", isIabProduct ? "RealCurrency" : "VirtualCurrency");
				iapEventParams.put("productID", jsonAction.getString(isIabProduct ? "productId" : "itemId"));
				if (isIabProduct == false) {
					iapEventParams.put("currencyID", jsonAction.optString("currencyId", "NA"));
					iapEventParams.put("currencyAmount", jsonAction.optInt("amount", -1));
				}
				((InAppPurchaseInternal)getInAppPurchase()).preLoadPurchaseParams(iapEventParams);
				if (isIabProduct) {
					mInAppDelegate.purchase(jsonAction.getString("productId"));
				} else {
					mInAppDelegate.purchase(jsonAction.getString("itemId"), 
							jsonAction.optInt("amount", -1), 
							jsonAction.getString("currencyId"));
				}
				// Both the page and the delegate get the click with the same location and ad unit.
				mPromotionPage.onClicked(mLocation, jsonAction.getString("adUnitId"));
				mDelegate.onClicked(mLocation, jsonAction.getString("adUnitId"));
			} 
			// The page closes after an IAP action even when the purchase was refused for missing
			// data.
			handleActionClose(null);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse action 'storeAppId', exception: " + e.getMessage());
			
		}
	}
	
	/**
	 * Either an id or a link is enough to open the app or store page through AppLauncher; the ad
	 * unit id may be null and is still reported. The page closes in every case that does not
	 * throw.
	 */
	protected void handleActionClick(JSONObject jsonAction) {
		try {
			String appId = null;
			if (jsonAction.has("id") == false) {
				Log.e(TAG, "missing 'id' in action 'click'");
			} else {
				appId = jsonAction.getString("id");
			}

			String link = null;
			if (jsonAction.has("link") == false) {
				Log.e(TAG, "missing 'link' in action 'click'");
			} else {
				link = jsonAction.getString("link");
			}
			
			String adUnitId = null;
			if (jsonAction.has("adUnitId") == false) {
				Log.e(TAG, "missing 'adUniId' in action 'click'");
			} else {
				adUnitId = jsonAction.getString("adUnitId");
			}
			if ((link != null)||(appId != null)) {
				Log.d(TAG, "onReceive appShelf link id: " + appId + ", link: " + link + ", adUnitId: " + adUnitId);
				AppLauncher launch = new AppLauncher();
				launch.OpenAppImpl(mStore, appId, link, mActivity);
				mPromotionPage.onClicked(mLocation, adUnitId);
				mDelegate.onClicked(mLocation, adUnitId);
			} 
			handleActionClose(null);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse action 'storeAppId', exception: " + e.getMessage());
		}
	}

	/**
	 * Spawn the web view on a new activity
	 */
	protected void startOnNewActivity(String url, Activity activity,
			boolean sendIDFA, String location, Map<String, String> queryInfo) {
		
		mIntent = new Intent(activity, PromotionPageWebViewActivity.class);
		String urlModified = formatUrl(url, activity,  sendIDFA,  location, queryInfo);
		mIntent.putExtra(PromotionPageWebViewActivity.EXTRA_URL, urlModified);
		mIntent.putExtra(PromotionPageWebViewActivity.EXTRA_LOCATION, mLocation);
		mPromotionPageDir = url.substring("file://".length(), url.lastIndexOf("/"));
		mIntent.putExtra(PromotionPageWebViewActivity.EXTRA_PROMOTION_PAGE_DIR, mPromotionPageDir);
		
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(mIntent, 100);
	}

	/**
	 * The location parameter is not read here; mLocation, saved by openUrl first, gives the same
	 * value on that path.
	 */
	protected String formatUrl(String url, Activity activity,
			boolean sendIDFA, String location, Map<String, String> queryInfo) {
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// use real metrics
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		
		StringBuilder sb = new StringBuilder(url);
		// Width and height are in density-independent pixels, for example 1080 px at density 2.625
		// gives 411. Game time is turned from milliseconds to whole seconds, for example 125400
		// gives 125.
		sb.append("?width=").append((int)(metrics.widthPixels / metrics.density)).
		append("&height=").append((int)(metrics.heightPixels / metrics.density)).
		append("&").append(ServiceManager.PSDK_VERSION_KEY).append("=").append(ServiceManager.PSDK_VERSION_VALUE).
		append("&osVersion=").append(Build.VERSION.SDK_INT).
		append("&location=").append(mLocation).
		append("&sessionNumber=").append(ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber()).
		append("&deviceModel=").append(Build.MODEL).
		append("&deviceLanguage=").append(Locale.getDefault().getDisplayLanguage()).
		append("&psdkLanguage=").append(ServiceManager.instance().getLanguage()).
		append("&gameTime=").append((int)(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 1000f));
		if (sendIDFA) {
			sb.append("&idfa=").append(Utils.getAdvertisingId());
		}
		String ttId = ServiceManager.instance().getUserData().getUserId();
		// A missing user id is sent as "NA", so the page always gets a ttID key.
		if (ttId != null) {
			sb.append("&ttID=").append(ttId);
		} else {
			sb.append("&ttID=").append("NA");
		}
		
		// Each price entry becomes a "price_" key, for example {"gold": "0.99"} gives
		// "&price_gold=0.99". The scene name and the balance go out only when prices are sent, and
		// a balance of -1 is left out.
		if((queryInfo != null)&&(queryInfo.isEmpty() == false)) {
			for (String key : queryInfo.keySet()) {
				sb.append("&price_").append(key).append("=").append(queryInfo.get(key));
			}
			if (mSceneName != null) {
				sb.append("&sceneName=").append(mSceneName);
			}
			if (mCurrencyBalance != -1) {
				sb.append("&currencyBalance=").append(mCurrencyBalance);
			}
		}

		return sb.toString();
	}

	/**
	 * Public close that runs on the UI thread and logs "unknown" for scroll and skin type.
	 */
	public void closeWebView() {
		if (mActivity == null) {
			Log.e(TAG, "mActivity is null !");
		} else {
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					closeWebViewOnUiThread("unknown", "unknown");
				}
			}
			);
		}
	}

	/**
	 * Blanks the page, clears cache and history, and removes the view from the layer before
	 * dropping it. The delegate is nulled after it is told, so onClosed, the end of the duration
	 * event and the close event fire once per open; a second close finds it null and only clears
	 * the activity.
	 */
	protected void closeWebViewOnUiThread(String scroll, String skinType) {
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			mMainLayer.removeView(mWebView);
			mWebView = null;
		}
		mActivity = null;

		if (mDelegate != null) {
			mDelegate.onClosed(mLocation, this);
			mDelegate = null;
			ServiceManager.instance().getAnalytics().endLogEvent("TT Stand Usage / Duration", null);
			logAppShelfClose(scroll, skinType);
		}
	}
	
	protected void logAppShelfClose(String scroll, String skinType) {
		try {
			JSONObject params = new JSONObject();
			params.put("Scroll", scroll);
			params.put("App Shelf Skin Type", skinType);
			ServiceManager.instance().getAnalytics().logEvent(3L, "AppShelf Closed", params, false, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only while an overlay view from start exists; the new-activity path never sets the view
	 * here, so it reads false there.
	 */
	public boolean isDisplayed() {
		return (mWebView != null);
	}

	public String getLocation() {
		return mLocation;
	}
	
	/**
	 * In milliseconds, the same total that formatUrl turns into seconds.
	 */
	protected long getGameTime() {
		return ServiceManager.instance().getPsdkTimeManager().getTotalGameTime();
	}
	
	protected InAppPurchase getInAppPurchase(){
		return ServiceManager.instance().getInAppPurchase();
	}
}
