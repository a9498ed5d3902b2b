/*
 * Plays the host game for the tests and the example run. On create it gives the SDK its content
 * layout for banners, registers itself for each delegate it implements, starts the SDK and keeps
 * the returned ServiceManager. Each callback is printed and added to mHeard as a line of words
 * that tests match exactly, for example onLocationFailed, the location and then the error. The
 * callbacks that must answer give fixed values: scene shop, a balance of 120 for any currency, and
 * a sync reply of the message with game: in front.
 */
package com.privotec.publishingsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.UnitySyncDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's part: sets its delegates, starts the SDK from psdk.json in its assets and prints
 * what the SDK tells it. appIsReady() is the game saying its own loading is done.
 */
public class ExampleHostActivity extends Activity implements StartupDelegate, BannersDelegate, RewardedAdsDelegate,
        LocationMgrDelegate, SplashDelegate, ConfigurationDelegate, WebViewDelegate, InAppDelegate, UnitySyncDelegate {

    /**
     * Synchronized, as tests read it while callbacks may be added from other threads; entries are
     * compared by exact text.
     */
    public final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());
    public FrameLayout mGameLayout;
    /**
     * Set at the end of onCreate; tests reach every service through it, and appIsReady needs it
     * set.
     */
    public ServiceManager mServiceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameLayout = new FrameLayout(this);
        setContentView(mGameLayout);

        // All delegates are registered before start, so anything reported during the start itself
        // already has a receiver.
        ServiceManager.setBannersDelegateAndLayout(mGameLayout, this);
        ServiceManager.setRewardedAdsDelegate(this);
        ServiceManager.setLocationMgrDelegate(this);
        ServiceManager.setSplashDelegate(this);
        ServiceManager.setConfigurationDelegate(this);
        ServiceManager.setWebViewDelegate(this);
        ServiceManager.setInAppDelegate(this);
        ServiceManager.setUnitySyncDelegate(this);
        // The manager returned here is the one tests and appIsReady use.
        mServiceManager = ServiceManager.start(this, this, null);
    }

    /**
     * Only valid after onCreate, since it goes through mServiceManager to the app life cycle
     * manager.
     */
    public void appIsReady() {
        mServiceManager.getAppLifeCycleMgr().appIsReady();
    }

    /**
     * Prints with a [game] prefix for the example run's output and records the same text for tests
     * to look up.
     */
    private void heard(String what) {
        System.out.println("[game] " + what);
        mHeard.add(what);
    }

    @Override
    public void onPsdkReady() { heard("onPsdkReady"); }

    @Override
    public void onBannerConfigurationUpdate() { heard("onBannerConfigurationUpdate"); }

    @Override
    public void onBannerHidden() { heard("onBannerHidden"); }

    @Override
    public void onBannerShown() { heard("onBannerShown"); }

    @Override
    public void onBannerFailed() { heard("onBannerFailed"); }

    @Override
    public void adIsReady() { heard("adIsReady"); }

    @Override
    public void adIsNotReady() { heard("adIsNotReady"); }

    @Override
    public void adWillShow() { heard("adWillShow"); }

    @Override
    public void adDidClose() { heard("adDidClose"); }

    @Override
    public void adShouldReward() { heard("adShouldReward"); }

    @Override
    public void adShouldNotReward() { heard("adShouldNotReward"); }

    /**
     * Only the location name is recorded; the attributes value is dropped.
     */
    @Override
    public void onLocationLoaded(String location, long attributes) { heard("onLocationLoaded " + location); }

    /**
     * The error goes in by its string form, which GameCallsTest matches as
     * PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR after the location name.
     */
    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error) { heard("onLocationFailed " + location + " " + error); }

    @Override
    public void onShown(String location, long attributes) { heard("onShown " + location); }

    @Override
    public void onShowFailed(String location, long attributes) { heard("onShowFailed " + location); }

    @Override
    public void onClosed(String location, long attributes) { heard("onClosed " + location); }

    @Override
    public void onSplashAdded() { heard("onSplashAdded"); }

    @Override
    public void onSplashRemoved() { heard("onSplashRemoved"); }

    @Override
    public void onConfigurationLoaded() { heard("onConfigurationLoaded"); }

    @Override
    public void onPlaySound(String path) { heard("onPlaySound " + path); }

    @Override
    public void onStartAnimationEnded() { heard("onStartAnimationEnded"); }

    @Override
    public String getSceneName() { return "shop"; }

    /**
     * The same balance whatever currency is asked for.
     */
    @Override
    public int getCurrencyBalance(String currencyId) { return 120; }

    @Override
    public void purchase(String productId) { heard("purchase " + productId); }

    @Override
    public void purchase(String itemId, int amount, String currencyId) { heard("purchase " + itemId + " " + amount + " " + currencyId); }

    @Override
    public void sendSyncMessage(String method, String msg) { heard("sendSyncMessage " + method + " " + msg); }

    /**
     * Records the call and replies with the message prefixed by game:, so greet with hello gives
     * game:hello, as GameCallsTest expects.
     */
    @Override
    public String sendSyncMessageWithReturn(String method, String msg) {
        heard("sendSyncMessageWithReturn " + method + " " + msg);
        return "game:" + msg;
    }
}
