/*
 * Shows a downloaded promotion page full-screen in a WebView and relays what the page asks for.
 * The page sends its messages as navigations to a custom scheme whose "response" parameter holds
 * URL-encoded JSON; the activity plays sounds itself, forwards every response to the location
 * manager and finishes after a close, click or iap action. Back, onStop and those actions all
 * check mCloseSent, so the location manager gets at most one close.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a promotion page in its own activity (promotionPage "openOnNewActivity"). The page's
 * responses go to the location manager, which hands them to the promotion page's web view.
 */
@SuppressLint("NewApi")
public class PromotionPageWebViewActivity extends Activity {
    private static final String TAG = PromotionPageWebViewActivity.class.getSimpleName();

    public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.url";
    public static final String EXTRA_LOCATION = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.location";
    public static final String EXTRA_PROMOTION_PAGE_DIR = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDir";

    private WebView mWebView;
    private MediaPlayer mMediaPlayer;
    private String mLocation;
    private String mPromotionPageDir;
    /**
     * Set once a closing response or closePage has run; after that, page responses are dropped and
     * closePage no longer notifies the location manager.
     */
    private boolean mCloseSent = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getExtras returns null for an intent without extras, so whoever starts this activity
        // must set these keys.
        mLocation = extras.getString(EXTRA_LOCATION);
        mPromotionPageDir = extras.getString(EXTRA_PROMOTION_PAGE_DIR);

        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a user tap; this setter exists only from API 17.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        mWebView.setBackgroundColor(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stops file pages from using scripts to read other file urls or other origins; these
            // setters exist from API 16.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets ordinary links load normally; only the custom scheme is
                // intercepted.
                if (!"privotec".equals(Uri.parse(url).getScheme())) {
                    return false;
                }
                String response = null;
                String[] split = url.split("\\?");
                if (split.length > 1) {
                    for (String keyValue : split[1].split("&")) {
                        String[] keyAndValue = keyValue.split("=");
                        if (keyAndValue.length > 1 && keyAndValue[0].equals("response")) {
                            try {
                                response = URLDecoder.decode(keyAndValue[1], "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.d(TAG, "failed to decode response, exception: " + e.getMessage());
                            }
                        }
                    }
                }
                if (response == null) {
                    Log.d(TAG, "no response parameter: " + url);
                } else if (!mCloseSent) {
                    handleResponse(response);
                }
                // Returning true keeps the web view from navigating to the scheme url.
                return true;
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                // Runs for each finished load, so a page that loads again reports shown again.
                getLocationMgr().promotionPageGetInternalDelegate().onShown(mLocation, PromotionPageWebViewActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                getLocationMgr().promotionPageGetInternalDelegate().onShowFailed(mLocation, PromotionPageWebViewActivity.this);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        mWebView.loadUrl(extras.getString(EXTRA_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The immersive full-screen flags are set again on each start, because the system can
            // clear them while the activity is hidden.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop, including leaving through the home button, closes the page and finishes the
        // activity.
        closePage();
    }

    /**
     * Sounds are played here, since the promotion page's web view plays them only in-window; the
     * actions that close the page finish the activity.
     */
    protected void handleResponse(String response) {
        // Actions are scanned first to play sounds and decide on closing; the raw response is
        // still forwarded when it fails to parse.
        boolean closing = false;
        try {
            JSONArray actions = new JSONObject(response).getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                String type = action.optString("type");
                if (type.equals("playSound")) {
                    playSound(action.optString("fileName"));
                } else if (type.equals("close") || type.equals("click") || type.equals("iap")) {
                    closing = true;
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "failed to parse response: " + response);
        }

        getLocationMgr().promotionPageWebViewParseResponse(response);
        if (closing) {
            // Set before finishing, so the onStop that follows does not send a second close to the
            // location manager.
            mCloseSent = true;
            finishActivity();
        }
    }

    protected void playSound(String fileName) {
        // The previous player is released, so one sound plays at a time.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // The file name is resolved inside the promotion page folder; create returns null when the
        // file cannot be played, and then nothing plays.
        mMediaPlayer = MediaPlayer.create(this, Uri.parse("file://" + mPromotionPageDir + "/" + fileName));
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * Closes the page through the location manager unless the page closed it already.
     */
    protected void closePage() {
        if (!mCloseSent) {
            mCloseSent = true;
            getLocationMgr().promotionPageCloseWebView();
        }
        finishActivity();
    }

    /**
     * closePage can reach this twice, once directly and again from onStop, and nulling the player
     * makes the second release a no-op.
     */
    protected void finishActivity() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        finish();
    }

    protected LocationMgrInternal getLocationMgr() {
        return (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
    }
}
