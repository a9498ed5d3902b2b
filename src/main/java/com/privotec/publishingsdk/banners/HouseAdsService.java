/*
 * Shows a house-ads banner: a local HTML page rendered in a WebView sized to the device's banner
 * slot. reloadConfiguration picks one of three modes (enabled, disabled, non-clickable) from
 * config. loadAd then builds the WebView with its touch and URL handlers, swaps in any pending ads
 * JSON, copies default assets into the cache folder and records the page URL. show attaches the
 * view on the UI thread and loads that URL, retrying after 500 ms while no WebView exists. hide
 * detaches it and swaps the pending JSON on a background thread, under the same lock on mFileUtils
 * as loadAd.
 */
package com.privotec.publishingsdk.banners;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi"})
public class HouseAdsService extends AdsService {

    // Both sizes start at -1, which marks them as not yet calculated; they are computed lazily
    // because the calculation needs the activity from mAppInfo, which the constructor does not
    // set.
    public HouseAdsService(String store, String orientation){
        this.mAdWidth = -1;
        this.mAdHeight = -1;
        this.mAdReady = true;
        this.mStore = store;
        this.TAG = HouseAdsService.class.getSimpleName();
        this.mFileUtils = new PublishingSDKFileUtils();
        this.mOrientation = orientation;
        this.mInBackground = false;
    }

    // Large maps to 728x90, medium to 468x60, and any other result to 320x50. Both fields are set
    // in one pass, so the first getWidth or getHeight call fills both.
    private void calculateAdSize(){
        switch(Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation)){
            case BannerSizeLarge:{
                mAdWidth=728;
                mAdHeight=90;
            }
            break;
            case BannerSizeMedium:{
                mAdWidth=468;
                mAdHeight=60;
            }
            break;
            default:{
                mAdWidth = 320;
                mAdHeight = 50;
            }
            break;
        }
    }
    // The -1 sentinel means only the first call computes the size; the orientation is final, so
    // the cached value is never recomputed.
    private int getWidth(){
        if(this.mAdWidth== -1){
            calculateAdSize();
        }
        return this.mAdWidth;
    }

    private int getHeight(){
        if(this.mAdHeight== -1){
            calculateAdSize();
        }
        return this.mAdHeight;
    }

    @Override
    public void reloadConfiguration(){
        // The mode resets to enabled on every reload, so a missing or unrecognised houseAdsMode
        // such as "on" means enabled. Matching ignores case, so "DISABLE" also disables.
        super.initBannerAds();
        this.mHouseAdsMode = HOUSE_ADS_MODE_ENABLE;
        String houseAdsMode = mConfig.getString("houseAdsMode");
        if(houseAdsMode != null){
            if(houseAdsMode.compareToIgnoreCase("disable") == 0){
                this.mHouseAdsMode = HOUSE_ADS_MODE_DISABLE;
            } else if(houseAdsMode.compareToIgnoreCase("enableNonClickable") == 0){
                this.mHouseAdsMode = HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
            }
        }
    }

    @Override
    @SuppressLint({"DefaultLocale", "SetJavaScriptEnabled"})
    public boolean loadAd(){
        // The result is false only in disable mode; otherwise it is true even when copying the
        // assets fails, because those errors are only logged.
        boolean loaded = false;

        Log.v( this.TAG, "banners: "+ getClass().getSimpleName() + ".loadAd");
        if(this.mHouseAdsMode == HOUSE_ADS_MODE_DISABLE){
            Log.v(this.TAG, "banners: "+ getClass().getSimpleName() +".loadAd return false (disable)");
        } else {
            // The WebView is reused across loads, so the settings, listener and client set below
            // replace those from any earlier call.
            if(this.mWebView == null){
                this.mWebView=new WebView(mAppInfo.getActivity());
            }

            this.mWebView.getSettings().setJavaScriptEnabled(true);
            // File URLs may read other file URLs so the cached page can reach its JSON, but
            // universal access stays off.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                this.mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
                this.mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                // With caching off, each load reads the page and its JSON from disk rather than
                // from a cached copy.
                this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            // KitKat and later use a hardware layer; older releases fall back to a software layer.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                this.mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                this.mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            this.mWebView.getSettings().setBuiltInZoomControls(false);
            // Colour 0 is fully transparent, so the host layout shows through around the page.
            this.mWebView.setBackgroundColor(0);
            this.mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Returning true consumes the touch, so in non-clickable mode the page gets no taps.
            this.mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    // non-clickable mode swallows all touches
                    return HouseAdsService.this.mHouseAdsMode == HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
                }
            });
            this.mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url){
                    super.onPageFinished(view, url);
                    Log.v(HouseAdsService.this.TAG, "banners: HouseAdsService onBannerShown url: " + url);
                    // about:blank is loaded on hide and when attaching fails; skipping it keeps
                    // those loads from reporting the banner as ready.
                    if(url.compareTo("about:blank") != 0){
                        HouseAdsService.this.mDelegate.onBannerReady(HouseAdsService.this);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.v(HouseAdsService.this.TAG, "banners: HouseAdsService onBannerShown");
                    // Any load error is reported to the delegate as a failed banner.
                    HouseAdsService.this.mDelegate.onBannerFailed(HouseAdsService.this);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url){
                    boolean handled;
                    Uri uri=Uri.parse(url);
                    // links with the "privotec" scheme are ad clicks coming from the house ads page
                    if(uri.getScheme().compareTo("privotec") == 0){
                        Map<String, String> queryParams = new HashMap<>();
                        // Query parsing example: "…?id=a%2Eb&link=&view=1" yields id "a.b", link
                        // "" and view "1". A key with no "=" maps to "", and a repeated key keeps
                        // its last value.
                        String[] urlParts = url.split("\\?");
                        if(urlParts.length>1){
                            String[] queryParts = urlParts[1].split("&");
                            for(String queryPart : queryParts) {
                                String[] queryParamParts = queryPart.split("=");
                                try{
                                    String key = URLDecoder.decode(queryParamParts[0], "UTF-8");
                                    String value = "";
                                    if(queryParamParts.length > 1){
                                        value = URLDecoder.decode(queryParamParts[1], "UTF-8");
                                    }
                                    queryParams.put(key, value);
                                }catch(UnsupportedEncodingException e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A parameter absent from the link comes back as null here.
                        String bundleId = queryParams.get("id");
                        String link = queryParams.get("link");
                        String view = queryParams.get("view");

                        // This adShow event is logged on every privotec link, whether it is a click
                        // or a view report. Its counters are always zero.
                        try{
                            JSONObject body = new JSONObject();
                            body.put("platform", "ANDROID");
                            body.put("adProvider", "houseads");
                            body.put("adProviderVersion", "NA");
                            body.put("adType", "BANNERS");
                            body.put("adStatus", "SHOWN");
                            body.put("rvShown", 0);
                            body.put("interShown", 0);
                            body.put("bannerShown", 0);
                            body.put("location", "NA");
                            body.put("psdkVersion", ServiceManager.PSDK_VERSION_VALUE);

                            // When no analytics service is registered, the event is dropped.
                            if(ServiceManager.instance().getAnalytics() != null){
                                ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", body, false, true);
                            }
                        }catch(JSONException e){
                            Log.e( HouseAdsService.this.TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                        }

                        // An absent or empty view parameter marks a click: it is logged, and the
                        // app or link is opened for the store given at construction. Any other
                        // value is a view report and is only logged.
                        if(view == null || view.isEmpty()){
                            HouseAdsService.this.logAnalytics("House ads", bundleId);
                            AppLauncher appLauncher = new AppLauncher();
                            appLauncher.OpenAppImpl(HouseAdsService.this.mStore, bundleId, link, HouseAdsService.this.mAppInfo.getActivity());
                        }
                        else{
                            HouseAdsService.this.logAnalytics("House ads View", bundleId);
                        }
                        handled = true;
                    }
                    else{
                       Log.v( HouseAdsService.this.TAG, "banners: "+ getClass().getSimpleName() +".loadAd return true");
                        handled = false;
                    }
                    return handled;
                }
            });

            // A pending houseAds_new.json is swapped in before the page path is fixed, so the page
            // reads the newest config. The old file is removed first so the rename can succeed; the
            // swap after a hide takes the same lock.
            String path=String.format("%s/ttpsdk/houseAds/",mAppInfo.getCacheDir());

            synchronized(this.mFileUtils){
                if(this.mFileUtils.isFileExist(path+"houseAds_new.json")){
                    this.mFileUtils.removeFile(path+"houseAds.json");
                    this.mFileUtils.rename(path+"houseAds_new.json",path+"houseAds.json");
                }
            }
            // The house-ad page and its ads ship in the library's assets; each is put in place when
            // the folder does not hold it yet.
            for(String file : new String[]{"index.html", "houseAds.json"}){
                // A file already present, including a houseAds.json just swapped in, is kept; only
                // missing files are copied from assets.
                if(!this.mFileUtils.isFileExist(path+file)){
                    try{
                        this.mFileUtils.saveStringToFile(path+file, this.mFileUtils.convertStreamToString(mAppInfo.getActivity().getAssets().open("ttpsdk/houseAds/"+file)));
                    }catch(IOException e){
                        Log.e(this.TAG, "banners: failed to put the house ads "+file+" in place - "+e.getMessage());
                    }
                }
            }

            this.mHouseAdsLocalPath = String.format("file://%sindex.html?height=%d&width=%d",path,getHeight(),getWidth());
            loaded = true;
        }
        return loaded;
    }

    @Override
    public boolean show(){
        // The flag doubles as the return value. It is true when already shown or when a retry was
        // scheduled, false in disable mode, and otherwise mShown. Off the main thread, that mShown
        // is read before the posted showOnUiThread has run.
        boolean isMainLooperThread = true;

        if(this.mShown){
            Log.v(this.TAG, "banners: "+getClass().getSimpleName()+".show already shown");
        } else if(this.mHouseAdsMode == HOUSE_ADS_MODE_DISABLE){
            Log.v(this.TAG, "banners: "+getClass().getSimpleName()+".show return false (disable)");
            return false;
        } else if(this.mWebView == null){
            // Cancelling any earlier timer leaves at most one retry pending.
            if(this.mTimer!=null){
                this.mTimer.cancel();
            }
            Log.v( this.TAG,"banners: "+getClass().getSimpleName()+"show reschedule 500 mili");
            final Timer timer = new Timer();
            this.mTimer = timer;
            this.mTimer.schedule(new TimerTask() {
                                     @Override
                                     public void run(){
                                         // The timer cancels itself after firing so its thread
                                         // ends, and the retry is posted to the UI thread because
                                         // show touches views.
                                         timer.cancel();
                                         mAppInfo.getActivity().runOnUiThread( new Runnable() {
                                             @Override
                                             public void run(){
                                                 HouseAdsService.this.show();
                                             }
                                         });
                                     }
                                 },500);
        } else {
            if(Looper.getMainLooper().getThread() != Thread.currentThread()){
                isMainLooperThread=false;
            }
            if(isMainLooperThread){
                showOnUiThread();

            } else {
                this.mAppInfo.getActivity().runOnUiThread( new Runnable() {
                    @Override
                    public void run(){
                        HouseAdsService.this.showOnUiThread();

                    }
                });
            }
            isMainLooperThread=   this.mShown ;
        }

        return isMainLooperThread;
    }

    private void showOnUiThread(){
        // Whether the view attaches decides mShown. On failure, about:blank leaves the view empty,
        // and onPageFinished ignores that URL.
        this.mShown = addAdViewToLayout(this.mWebView, getWidth(), getHeight());
        Log.v(this.TAG, "banners: "+ getClass().getSimpleName() +".show return: "+this.mShown);
        if(this.mShown){
            this.mWebView.loadUrl( this.mHouseAdsLocalPath);
        } else{
            this.mWebView.loadUrl("about:blank");
        }
    }

    @Override
    public void hide(){
        // Cancelling the pending retry keeps a hide issued before the WebView exists from being
        // undone by a later rescheduled show.
        if(this.mTimer!=null){
            this.mTimer.cancel();
        }
        this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run(){
                                                          HouseAdsService.this.hideOnUiThread();
                                                      }
                                                  });
    }

    private void hideOnUiThread(){
        Log.v(TAG, "banners: "+getClass().getSimpleName()+".hide");
        if(this.mWebView != null){
            Log.v(TAG,"banners: "+getClass().getSimpleName()+".hide mWebView != null");
            // Cache and history are cleared before the view is detached, so the next show starts
            // from a fresh load.
            this.mWebView.clearCache(true);
            this.mWebView.clearHistory();
            if( this.mAdContainerLayout != null){
                this.mAdContainerLayout.removeView(this.mWebView);
                // The blocking view is removed only while it is still a child of this container.
                if(this.mBlockingView.getParent() == this.mAdContainerLayout){
                    Log.v(this.TAG, "banners: "+getClass().getSimpleName()+".hide remove mBlockingView from layout");
                    this.mAdContainerLayout.removeView(this.mBlockingView);
                }
            }
            this.mWebView.loadUrl("about:blank");
        }
        this.mShown = false;
        // The file swap runs off the UI thread and takes the same lock as loadAd, so the two swaps
        // never interleave. Any exception is only printed.
        Thread  thread = new Thread() {
            @Override
            public void run(){
                try{
                    String path = String.format("%s/ttpsdk/houseAds/",mAppInfo.getCacheDir());
                    synchronized(HouseAdsService.this.mFileUtils){
                        if(HouseAdsService.this.mFileUtils.isFileExist(path + "houseAds_new.json")){
                            Log.d( HouseAdsService.this.TAG, "Replacing house ads json");
                            HouseAdsService.this.mFileUtils.removeFile(path + "houseAds.json");
                            HouseAdsService.this.mFileUtils.rename(path + "houseAds_new.json", path + "houseAds.json");
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    private void logAnalytics(String param, String value){
        // Nothing is logged while the app is paused. Every call logs the event "House ads View"
        // with the given key, e.g. {"House ads": bundleId} for a click.
        if(!this.mInBackground){
            try{
                JSONObject data = new JSONObject();
                data.put(param, value);

                if(ServiceManager.instance().getAnalytics() != null){
                    ServiceManager.instance().getAnalytics().logEvent(3L, "House ads View", data, false, true);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    // onPaused and onResume only toggle the flag that logAnalytics checks.
    public void onPaused(){
        this.mInBackground = true;
    }

    public void onResume(){
        this.mInBackground = false;
    }

    @Override
    public void requestNewAd(){
    }


    // Mode values stored in mHouseAdsMode; enable (0) is the default that reloadConfiguration sets
    // before reading config.
    private static final int HOUSE_ADS_MODE_DISABLE = 1;
    private static final int HOUSE_ADS_MODE_ENABLE = 0;
    private static final int HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE = 2;
    private final PublishingSDKFileUtils mFileUtils;
    private String mHouseAdsLocalPath;
    private int mHouseAdsMode;
    // Boxed flag, set to false by the constructor and toggled by onPaused and onResume.
    private Boolean mInBackground;
    private final String mOrientation;
    private final String mStore;
    private WebView mWebView;
    private Timer mTimer;
    private int mAdWidth;
    private int mAdHeight;
}
