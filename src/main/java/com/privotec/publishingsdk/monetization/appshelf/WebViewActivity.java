/*
 * Shows an HTML app shelf full-screen in its own WebView activity and reports what happens in it
 * as broadcasts limited to this package. The page loads only once, on the first
 * onWindowFocusChanged call, from the URL in the starting intent. Links the page follows with the
 * custom scheme are parsed into a name/value map and routed to close, sound, animation-ended or
 * analytics handling instead of being loaded. Every broadcast goes through sendBroadcastToService,
 * and each close path ends in finishActivityWithDelay, while mCloseSent keeps onStop from sending
 * a second close after closeByHtml.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewActivity extends Activity{

	private static final String TAG = WebViewActivity.class.getSimpleName();
	
	/**
	 * Request code that WebViewService passes to startActivityForResult when it opens this
	 * activity.
	 */
	public static final int         APPSHELF_ACTIVITY_INTENT_REQUESTCODE    = 100;
	/**
	 * Only the close-button code ever reaches setResult, because forceAppshelfClose skips both
	 * setResult and the broadcast for the back-button code.
	 */
	public static final int         APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON    = 1;
	public static final int         APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON   = 2;
	/**
	 * When onNewIntent delivers this extra as true, the activity finishes 200 ms later.
	 */
	public static final String		EXTRA_CLOSE								= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.close";
	public static final String		EXTRA_APP_SHELF_DELEGATE				= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDelegate";
	public static final String		EXTRA_URL								= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url";
	public static final String		EXTRA_APP_SHELF_DIR						= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir";
	public static final String      EXTRA_APP_LINK                          = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.applink";
	/**
	 * The receiver handles SHOW, PLAY_SOUND and START_ANIMATION_ENDED by name and treats any other
	 * action as a link or close.
	 */
	public static final String      ACTION_APPSHELF_SHOW                    = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW";
	public static final String      ACTION_APPSHELF_PLAY_SOUND              = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND";
	public static final String      ACTION_APPSHELF_START_ANIMATION_ENDED   = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED";
	public static final String      ACTION_APPSHELF_LINK                    = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_LINK";
	
	private static String maAppshelfDir;
	/**
	 * Set as soon as a delayed finish is scheduled, and from then on shouldOverrideUrlLoading
	 * drops every navigation.
	 */
	private boolean	mDone = false;
	/**
	 * Static, so one player is shared by all instances; playSound releases the previous one before
	 * creating the next.
	 */
	private static MediaPlayer mMediaPlayer;
    private WebView mWebView = null;
    /**
     * True once closeByHtml has broadcast a close, so forceAppshelfClose does not send another;
     * onResume resets it.
     */
    private boolean mCloseSent = false;
    /**
     * Guards the one-time WebView setup and page load in onWindowFocusChanged.
     */
    private boolean mLoaded    = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
     
        super.onCreate(savedInstanceState);
        // The view is created here, but its settings, client and URL are applied later, in
        // onWindowFocusChanged.
        mWebView = new WebView(this);
                
        // Setting the view on the activity.
        setContentView(mWebView);
        // Alpha 0, so only what the page itself paints is visible.
        mWebView.setBackgroundColor(0x0);

	}
	
	@Override
	protected void onResume() {
        super.onResume();
        // The receiver answers this action by calling its delegate's onShown.
        Intent iLinkIntent = new Intent("AppShelfLinkIntent");
        iLinkIntent.setAction(ACTION_APPSHELF_SHOW);
        iLinkIntent.putExtra("appShelf","shown");
        // Cleared so that a stop after returning to the shelf sends a close broadcast again.
        mCloseSent = false;
        sendBroadcastToService(iLinkIntent);
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground counts as a close-button close: it broadcasts a close unless one
        // was already sent, then finishes after 300 ms.
        forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);

    }
	
    @Override
    protected void onNewIntent(Intent intent) {
        
        // WebViewService starts this activity with FLAG_ACTIVITY_SINGLE_TOP, so a new start while
        // it is on top arrives here instead of creating a second instance.
        boolean bClose = intent.getBooleanExtra(EXTRA_CLOSE, false);
        if (bClose) {
            stopWebView();
        }
    }
    
	public void stopWebView() {
	    // Created on the UI thread, so finish runs there 200 ms later.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	      @Override
	      public void run() {
	        finish();
	      }
	    },200);
	      }

	@Override
	protected void onStart() {
	    super.onStart();
        // Immersive sticky flags are only available from KitKat, so older versions keep the normal
        // system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                View v = getWindow().getDecorView();
                                v.setSystemUiVisibility(( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                  View.SYSTEM_UI_FLAG_FULLSCREEN |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
	    }
	}
	
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onWindowFocusChanged(boolean hasFocus) {
       
        // Re-apply immersive mode whenever the window regains focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                View v = getWindow().getDecorView();
 
                                v.setSystemUiVisibility(( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                                                                                                                                        View.SYSTEM_UI_FLAG_FULLSCREEN |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        }
        // This runs on the first focus change whether focus was gained or lost, and later calls
        // skip it.
        if (mLoaded == false)
        {
            mLoaded = true;
            WebView webView = mWebView;
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
    
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);					
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
    
            final Bundle extras = getIntent().getExtras();
            final String url = extras.getString(EXTRA_URL);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                    if (mDone) {
                        return true;
                    }
                    
                    if (url.startsWith("file://")) {
                        maAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
                    }
                    Uri uri = Uri.parse(url);
                    
                    // Returning true cancels the navigation, so custom-scheme links only trigger
                    // the handlers below, while other schemes load normally.
                    if (uri.getScheme().compareTo("privotec") == 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        String delims = "\\?";
                        // Parsing example: a link with query soundFile=a%20b.mp3&x produces
                        // soundFile=a b.mp3 and x with an empty value.
                        String[] urlAndParams = url.split(delims);
                        
                        if (urlAndParams.length > 1) {
                            String[] params = urlAndParams[1].split("&");
                            
                            for (String p : params) {
                                 // Only the first two pieces are used, so a=b=c stores b as the
                                 // value of a; a key with no '=' gets an empty string.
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
                                playSound(map);
                        } else if (url.startsWith("privotec://startAnimationEnded")) {
                                startAnimationEndedEvent();
                        } else if (url.startsWith("privotec://analytics")) {
                            // The event name is taken out of the map so that the remaining pairs
                            // become the event's parameters.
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
            });
            webView.loadUrl(url);
        }

    }
    
	void playSound(Map<String, String> map) {
        Bundle bundle = getIntent().getExtras();
        String appShelfDir = bundle.getString(WebViewActivity.EXTRA_APP_SHELF_DIR);
        
        String soundFile = map.get("soundFile");
		String dataSource = "file://" + appShelfDir + "/" + soundFile;
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = MediaPlayer.create(this, Uri.parse(dataSource));
		if (null != mMediaPlayer) {
			mMediaPlayer.start();
		}
	}

	void startAnimationEndedEvent() {
        Intent iLinkIntent = new Intent("AppShelfLinkIntent");
        iLinkIntent.setAction(WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED);
        sendBroadcastToService(iLinkIntent);
	}
	/**
	 * Because mDone is set right away, links tapped during the delay are ignored.
	 */
	void finishActivityWithDelay(long milis) {
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	      @Override
	      public void run() {
	        finishActivity();
	      }
	    },milis);
	    mDone = true;
	}
	/**
	 * Releases the shared player so that sound stops when the shelf closes.
	 */
	void finishActivity() {
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
	    finish();
	}
	/**
	 * Forwards the map's fields as string extras so the receiver can rebuild the same map; keys
	 * missing from the link arrive as null. Marking the close as sent stops onStop from
	 * broadcasting a generic close.
	 */
	void closeByHtml(Map<String, String> map)
	{
        Intent iLinkIntent = new Intent("AppShelfLinkIntent");
        iLinkIntent.setAction(WebViewActivity.ACTION_APPSHELF_LINK);

        iLinkIntent.putExtra("close",map.get("close"));
        iLinkIntent.putExtra("scroll",map.get("scroll"));
		iLinkIntent.putExtra("skinType",map.get("skinType"));
        iLinkIntent.putExtra("id",map.get("id"));
        iLinkIntent.putExtra("link",map.get("link"));
        iLinkIntent.putExtra("appName",map.get("appName"));			
        iLinkIntent.putExtra("appNumber",map.get("appNumber"));
        iLinkIntent.putExtra("totalAppsCount",map.get("totalAppsCount"));
        iLinkIntent.putExtra("promoBoxType",map.get("promoBoxType"));
        sendBroadcastToService(iLinkIntent);
        setResult(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
        mCloseSent = true;
        finishActivityWithDelay(300);
	}
 
    @Override
    public void onBackPressed(){
        // No broadcast is sent here; the close broadcast for this path comes from onStop, because
        // mCloseSent is still false when the activity stops.
        forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON);
    }

    private void forceAppshelfClose(int resultCode)
    {
        if (resultCode != APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON)
        {
            if (mCloseSent == false)
            {
                Intent iLinkIntent = new Intent("AppShelfLinkIntent");
                iLinkIntent.putExtra("close","yes");
                iLinkIntent.putExtra("scroll","no");

                setResult(resultCode);
                iLinkIntent.setAction(WebViewActivity.ACTION_APPSHELF_LINK);
                sendBroadcastToService(iLinkIntent);
            }
        }
        finishActivityWithDelay(300);
    }

    private void sendBroadcastToService(Intent iLinkIntent) {
        //add the pid and make
        //sure only the relevant service will get it
        int pid = android.os.Process.myPid();
        // The receiver parses this value and ignores intents from other processes.
        iLinkIntent.putExtra("processId", Integer.toString(pid));
        // Limiting the broadcast to this package keeps other apps' receivers from getting it.
        iLinkIntent.setPackage(getPackageName());
        sendBroadcast(iLinkIntent);
    }
	
}
