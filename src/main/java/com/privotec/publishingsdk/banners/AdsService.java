package com.privotec.publishingsdk.banners;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One banner source of the waterfall.
 */
public abstract class AdsService {

    // Not final: each service names its own log tag.
    protected String TAG = AdsService.class.getSimpleName();

    protected boolean mAdReady;
    protected boolean mShown;
    protected BannersInternalDelegate mDelegate;
    protected BannersConfiguration mConfig;
    protected PublishingSDKAppInfo mAppInfo;
    protected BlockingView mBlockingView;
    protected ViewGroup mAdContainerLayout;

    /**
     * Called again, with a fresh blocking view, each time the waterfall is rebuilt.
     */
    public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup layout) {
        // Every field is replaced on each rebuild, including the blocking view.
        mDelegate = delegate;
        mConfig = config;
        mAppInfo = appInfo;
        mBlockingView = blockingView;
        mAdContainerLayout = layout;
        // Runs after the fields are set, so an override can use the delegate, configuration and
        // container.
        initBannerAds();
    }

    protected void initBannerAds() {
        Log.v(TAG, "banners: " + getName() + ".initBannerAds");
    }

    // A service has no ad of its own unless it overrides these: each request fails at once and
    // the waterfall moves on to the next service.
    public boolean loadAd() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void hide() {
    }

    public void requestNewAd() {
        Log.v(TAG, "banners: " + getName() + ".requestNewAd, no ad");
        // The failure is reported before this returns, so the delegate may move on to the next
        // service within this call.
        mDelegate.onBannerFailed(this);
    }

    public void reloadConfiguration() {
    }

    public BlockingView getBlockingView() {
        return mBlockingView;
    }

    public boolean isReady() {
        return mAdReady;
    }

    /**
     * Subclasses override this with the name they report to analytics.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Adds the ad view, sized in dp and centred, at the bottom of the container (at the top with
     * "showAdsAtTop"), with the blocking view under it when that is configured. Runs on the UI thread.
     */
    protected boolean addAdViewToLayout(View view, int widthDp, int heightDp) {
        // A view that already has a parent would make addView throw IllegalStateException.
        if (mAdContainerLayout == null || view.getParent() != null) {
            Log.w(TAG, "banners: " + getName() + ".addAdViewToLayout, no container or the view already has a parent");
            return false;
        }

        float density = mAppInfo.getActivity().getResources().getDisplayMetrics().density;
        // For example, 50 dp at density 2.75 is 137.5, which rounds to 138 px.
        int heightPx = Math.round(heightDp * density);
        int gravity = mConfig.getBool("showAdsAtTop", false) ? Gravity.TOP : Gravity.BOTTOM;

        // Added before the ad, so the ad is drawn over it. The parent check adds it only once.
        if (mBlockingView != null && mBlockingView.showBlockingAdsView() && mBlockingView.getParent() == null) {
            mAdContainerLayout.addView(mBlockingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx, gravity));
        }
        mAdContainerLayout.addView(view, new FrameLayout.LayoutParams(Math.round(widthDp * density), heightPx, gravity | Gravity.CENTER_HORIZONTAL));
        return true;
    }

    public void logAnalytics(String eventName) {
        try {
            JSONObject data = new JSONObject();
            data.put("adProvider", getName());

            if (ServiceManager.instance().getAnalytics() != null) {
                // The banner services log their events as internal ones.
                ServiceManager.instance().getAnalytics().logEvent(3L, eventName, data, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "banners: failed to log " + eventName + ", exception: " + e.getMessage());
        }
    }
}
