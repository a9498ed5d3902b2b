/*
 * Opens the HTML app shelf in one of two ways: as an overlay WebView added to the host activity's
 * decor view, or by starting WebViewActivity. It then acts on the shelf's commands from either
 * source. In the overlay path its own WebViewClient parses custom-scheme links, and in the
 * activity path the same commands arrive as broadcasts in onReceive, which accepts only those
 * stamped with this process's id. Link and close commands end in closeByHtml, which either records
 * a close or launches the chosen app, logs analytics and tears down the overlay. The activity,
 * delegates, store, intent and shelf directory are static, so any instance sees the values set by
 * openWebViewWithUrl.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewService extends BroadcastReceiver {
    
	private static final String TAG = WebViewService.class.getSimpleName();

    
    private static Activity mActivity;
    private static LocationInternalDelegate mDelegate;
    private static String mStore;
    /**
     * Non-null while the activity path is in use; closeWebView does nothing then, and closeByHtml
     * clears it first so that teardown still runs.
     */
    private static Intent mIntent;
    
    
    private WebView mWebView;
    private ViewGroup mMainLayer;
    private static String maAppshelfDir;
    private static WebViewDelegate mWebViewDelegate;
    /**
     * Per instance and set only by the overlay's back-key path.
     */
    private boolean mClosedByBackButton;


	/**
	 * Leaves the static delegates untouched, so an instance built this way uses whatever the
	 * two-argument constructor stored last.
	 */
	public WebViewService() {

	}
	
    /**
     * Overwrites the static delegates, which affects every existing instance too.
     */
    public WebViewService(LocationInternalDelegate delegate, WebViewDelegate webviewdelegate) {
        mDelegate = delegate;
        mClosedByBackButton = false;
        mWebViewDelegate = webviewdelegate;
    }

    public void openWebViewWithUrl(final String url, Activity activity, String store, boolean bSpawnNewActivity) {
    	mStore = store;
    	mActivity = activity;
    	
    	maAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));

    	if (bSpawnNewActivity) {
    		startAppShelfOnNewActivity(url, activity);
    	} else {
    		startAppShelf(url, activity);
    	}
        if (ServiceManager.instance().getAnalytics() != null) {
            ServiceManager.instance().getAnalytics().logEvent(3L, "Application Shelf Usage / Duration", null, true);
        }
    }


	/**
	 * The activity reads the sized URL and the shelf directory from these extras; its result comes
	 * back to the host under APPSHELF_ACTIVITY_INTENT_REQUESTCODE.
	 */
	private void startAppShelfOnNewActivity(final String url, Activity activity) {
        // Creating the intent that will start a new activity.
        mIntent = new Intent(activity,WebViewActivity.class);
        
        StringBuilder sUrl = formatAppShelfUrl(url, activity);
        mIntent.putExtra(WebViewActivity.EXTRA_URL, sUrl.toString());
        
        maAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
        mIntent.putExtra(WebViewActivity.EXTRA_APP_SHELF_DIR, maAppshelfDir);
        // Setting the flag that will allow onNewIntent to be called in the new activity.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Starting the new activity.
        activity.startActivityForResult(mIntent, WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE);
	}


	/**
	 * Builds the overlay on the host activity itself. The WebView covers the decor view, and its
	 * client handles the same custom-scheme commands that WebViewActivity forwards as broadcasts.
	 */
	private void startAppShelf(final String url, final Activity activity) {
        
        mWebView = new WebView(activity);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(0x0);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);					
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
        // Getting the main layer so that we can add the webView to it.
        mMainLayer = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (null != mMainLayer) {
            
            mMainLayer.addView(mWebView);

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().compareTo("privotec") == 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        String delims = "\\?";
                        String[] urlAndParams = url.split(delims);
                        
                        if (urlAndParams.length > 1) {
                            String[] params = urlAndParams[1].split("&");
                            
                            for (String p : params) {
                                 String[] values = p.split("=");
                                 
                                 try {
                                    String name = URLDecoder.decode(values[0],"UTF-8");
                                    String value = "";
                                    if (values.length > 1) {
                                       value =  URLDecoder.decode(values[1],"UTF-8");
                                    }
                                 
                                    map.put(name, value);
                                 } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                 }
                            }
                        }
                        
                        if (url.startsWith("privotec://appshelf")) {
                            
                            closeByHtml(map);
                            
                        } else if (url.startsWith("privotec://playSound")) {
                                String soundFile = map.get("soundFile");
                                if (null != soundFile && soundFile.length() != 0) {
                                    if (null != mWebViewDelegate) {
                                        mWebViewDelegate.onPlaySound(maAppshelfDir + "/" + soundFile);
                                    }
                                }
                        } else if (url.startsWith("privotec://startAnimationEnded")) {
                            if (null != mWebViewDelegate) {
                                mWebViewDelegate.onStartAnimationEnded();
                            }
                        } else if (url.startsWith("privotec://analytics")) {
                            String EVENT_NAME = "event_name";
                            String eventName = map.get(EVENT_NAME);
                            if (null != eventName && eventName.length() != 0) {
                                map.remove(EVENT_NAME);
                                if (null != ServiceManager.instance().getAnalytics()) {
                                    ServiceManager.instance().getAnalytics().logEvent(3L, eventName, new JSONObject(map), false);
                                }
                            }
                        } else {
                            Log.d(TAG, "unknown url: " + url);
                        }
                        
                        return true;
                    } else {
                        return false;
                    }
                    
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                	super.onPageFinished(view, url);
                    // Reports the shelf as shown once the page has loaded, passing this client as
                    // the second argument.
                    if (null != mDelegate) {
                    	mDelegate.onShown(null, this);
                    }
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode,
                		String description, String failingUrl) {
                    // A load error is reported to the delegate as a failed show before the default
                    // handling runs.
                    if (null != mDelegate) {
                    	mDelegate.onShowFailed(null, null);
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            
            // With no activity of its own, the overlay catches back-key events here; requestFocus
            // after loading sends key events to the WebView.
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // check back button press
                    if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                        closeByBackPress();
                        return true;
                    }
                    return false;
                }
            });
            
            StringBuilder sUrl = formatAppShelfUrl(url, activity);
            mWebView.loadUrl(sUrl.toString() );
            mWebView.requestFocus();
        }
    }
    /**
     * Appends the screen size in density-independent pixels and the SDK version key, for example
     * 1080x1920 pixels at density 3.0 gives width=360&height=640. From Jelly Bean MR1 the real
     * metrics include the system bars. The '?' assumes the url has no query yet.
     */
    private StringBuilder formatAppShelfUrl(final String url, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    	} else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	}
    	StringBuilder sUrl = new StringBuilder(url);
    	
    	sUrl.append("?width=").append((int)(metrics.widthPixels/metrics.density)).
    	append("&height=").append((int)(metrics.heightPixels/metrics.density)).
    	append("&").append(ServiceManager.PSDK_VERSION_KEY).append("=").append("3.9.3.0");
        return sUrl;
    }

	/**
	 * A missing close parameter means an app was picked, so the delegate's onClicked fires before
	 * teardown. The overlay is removed before the app launches, and the duration event ends before
	 * the close or open events are logged.
	 */
	private void closeByHtml(Map<String, String> map) {
		String close = map.get("close");
        
        if (close == null) {
        	mDelegate.onClicked(null, null);
        }
        mIntent = null;
        closeWebView();
        String scroll = map.get("scroll");
		String strSkinType = map.get("skinType");
        if (close != null) {
            if (null != ServiceManager.instance().getAnalytics()) {
                ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);
            }
            
            logAppShelfClose(scroll, strSkinType);
        } else {
            // Getting the data from the map
            String id = map.get("id");
            String link = map.get("link");
            String appName = map.get("appName");			
            String appNumber = map.get("appNumber");
            String totalAppsCount = map.get("totalAppsCount");
            String promoBoxType = map.get("promoBoxType");
            
            Log.d(TAG, "onReceive appShelf link id: " + id + ", link: " + link + ", appName: " + appName +
                              ", appNumber: " + appNumber + ", scroll: " + scroll);
            
            // Opens the picked app using the store saved by openWebViewWithUrl and the stored host
            // activity.
            AppLauncher launcher = new AppLauncher();
            launcher.OpenAppImpl(mStore, id, link, mActivity);
            if (null != ServiceManager.instance().getAnalytics()) {
	            ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);
	        }
	        
            logAppOpen(appName, appNumber, totalAppsCount, promoBoxType, strSkinType);
	        logAppShelfClose(scroll, strSkinType);
        }
    }
    
    /**
     * The back key carries no scroll or skin data, so the close is logged with "unknown" for both.
     */
    private void closeByBackPress() {
        
        mClosedByBackButton = true;
        
        if (null != ServiceManager.instance().getAnalytics()) {
        	ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);
        }
        
        logAppShelfClose("unknown", "unknown");
        
        closeWebView();
    }


    public boolean isClosedByBackButton() {
        
        return mClosedByBackButton;
    }

    /**
     * Teardown always runs on the UI thread of the stored activity, so this may be called from a
     * broadcast or from the WebView client.
     */
    public void closeWebView() {
    	if (mIntent == null) {
	    	mActivity.runOnUiThread(new Runnable() {
	            
	            @Override
	            public void run() {
	            	closeWebViewOnUiThread();
	            }
	        });
    	}
    }
	/**
	 * Loading about:blank stops the page before the view is detached. Clearing mDelegate after
	 * onClosed means a later close does not report again.
	 */
	private void closeWebViewOnUiThread() {
		if (mWebView != null) {
	        mWebView.loadUrl("about:blank");
	        mWebView.clearCache(true);
	        mWebView.clearHistory();
	        mWebView.setOnKeyListener(null);
	        mWebView.setFocusable(false);
	        mMainLayer.removeView(mWebView);
	        mWebView = null;
		}
		
        if (null != mDelegate) {
            mDelegate.onClosed(null, null);
            mDelegate = null;
        }
	}
	
	
    private void logAppOpen(String strAppName, String strAppNumber, String strTotalCount, String
                            strPromoType, String strSkinType) {
        try {
            JSONObject param = new JSONObject();
        
            // Android's JSONObject.put removes the key when the value is null, so missing link
            // parameters leave their keys out of the event.
            param.put("App Name", strAppName);
            param.put("App Number",  strAppNumber);
            param.put("Total Apps Count", strTotalCount);
            param.put("Promo Box Type", strPromoType);
            param.put("App Shelf Skin Type", strSkinType);
            
            if (null != ServiceManager.instance().getAnalytics()) {
                ServiceManager.instance().getAnalytics().logEvent(3L, "Application Shelf - Open App", param, false);
            }
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logAppShelfClose(String strScroll, String strSkinType) {
        try {
            JSONObject param = new JSONObject();
        
            param.put("Scroll", strScroll);
            param.put("App Shelf Skin Type", strSkinType);
            
            if (null != ServiceManager.instance().getAnalytics()) {
                ServiceManager.instance().getAnalytics().logEvent(3L, "AppShelf Closed", param, false);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    	Bundle bd = intent.getExtras();
    	// The sending activity always adds processId as a decimal string through
    	// sendBroadcastToService.
    	int pid = Integer.parseInt(bd.getString("processId"));

    	//validate that the pid in the intent is the
    	//same as the pid of this process
    	if (pid == android.os.Process.myPid()) {
 
    		// Actions are matched by exact name; anything else falls to the final branch.
    		if (intent.getAction().compareTo(WebViewActivity.ACTION_APPSHELF_SHOW) == 0) {
    			if (null != mDelegate) {
    				mDelegate.onShown(null, null);
    			}    			
    		} else if (intent.getAction().compareTo(WebViewActivity.ACTION_APPSHELF_PLAY_SOUND) == 0) {
                String soundFile = intent.getExtras().getString("soundFile");
                if (null != soundFile && soundFile.length() != 0) {
                    if (null != mWebViewDelegate) {
                    	mWebViewDelegate.onPlaySound(maAppshelfDir + "/" + soundFile);
                    }
                }
    		} else if (intent.getAction().compareTo(WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED) == 0) {
                if (null != mWebViewDelegate) {
                	mWebViewDelegate.onStartAnimationEnded();
                }
    		} else {
				// Rebuilds the map that closeByHtml expects. A generic close from
				// WebViewActivity.forceAppshelfClose carries only close=yes and scroll=no, so the
				// other keys come through as null and the close branch runs.
				Map<String, String> map = new HashMap<String, String>();
				map.put("close", bd.getString("close"));
				map.put("skinType", bd.getString("skinType"));
				map.put("scroll", bd.getString("scroll"));
				map.put("id", bd.getString("id"));
				map.put("link", bd.getString("link"));
				map.put("appName", bd.getString("appName"));
				map.put("appNumber", bd.getString("appNumber"));
				map.put("totalAppsCount", bd.getString("totalAppsCount"));
				map.put("promoBoxType", bd.getString("promoBoxType"));
				
				closeByHtml(map);
				
    		}
    	}
    }
    
}
