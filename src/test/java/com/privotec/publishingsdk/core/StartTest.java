/*
 * Checks how the SDK starts, both from the example activity and from the Unity entry point. The
 * first test confirms that start builds each service the example's psdk.json includes, each as its
 * concrete implementation. The Unity tests call unityStart from a separate thread through HostTest
 * or directly on the test thread. They check when it returns null, returns a manager or fails with
 * an exception, and that a start on an already resumed activity counts as the app start.
 * ServiceManager.mServiceManager is cleared before each start, so no manager from an earlier start
 * stays current.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl;
import com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends HostTest {

    @Test
    public void startCreatesEachIncludedService() {
        ServiceManager manager = startGame().mServiceManager;
        assertNotNull(manager);
        assertTrue(manager.getConfigurationFetcher() instanceof ConfigurationFetcherImpl);
        assertTrue(manager.getAnalytics() instanceof AnalyticsImpl);
        assertTrue(manager.getBanners() instanceof BannersImpl);
        assertTrue(manager.getLocationMgr() instanceof LocationMgrImpl);
        assertTrue(manager.getPromotionPage() instanceof PromotionPageImpl);
        assertTrue(manager.getRewardedAdsService() instanceof RewardedAdsServiceImpl);
        assertTrue(manager.getAppsFlyer() instanceof AppsFlyerImpl);
        assertNotNull(manager.getAppLifeCycleMgr());
        assertNotNull(manager.getExtConfiguration());
    }

    @Test
    public void unityStartFromTheGameThreadNeedsTheGlobalStore() throws Exception {
        // The game's own start runs first, and its splash must be gone before Unity starts again
        // over the same activity.
        startGame().appIsReady();
        waitFor("the splash to go", () -> heard("onSplashRemoved"));
        JSONObject config = examplePsdkJson();
        // Without global.store, unityStart gives null. Putting google back into the same
        // configuration makes it succeed, and the returned manager is then the one
        // ServiceManager.instance() gives.
        config.getJSONObject("global").remove("store");
        assertNull(unityStart(mGame, config.toString()));

        config.getJSONObject("global").put("store", "google");
        ServiceManager manager = unityStart(mGame, config.toString());
        assertNotNull(manager);
        assertSame(manager, ServiceManager.instance());
        assertTrue(manager.getRewardedAdsService() instanceof RewardedAdsServiceImpl);
    }

    /**
     * unityStart returns when setup fails on the UI thread (analytics without the configuration
     * fetcher), and when it is called on the UI thread (here with no gameEngine beside the splash).
     */
    @Test
    public void unityStartReturnsWhenSetupFailsAndFromTheUiThread() throws Exception {
        JSONObject config = examplePsdkJson();
        config.getJSONObject("global").remove("gameEngine");
        JSONObject withoutFetcher = new JSONObject(config.toString());
        withoutFetcher.remove("configurationFetcher");
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread gameThread = new Thread(() -> ServiceManager.unityStart(withoutFetcher.toString(), unityActivity, "en", () -> {}));
        // Cleared after the thread is built but before it runs, so the start it makes finds no
        // earlier manager.
        ServiceManager.mServiceManager = null;
        gameThread.start();
        // The setup failure surfaces as a RuntimeException from waitFor: setup runs on the main
        // looper that waitFor idles on the test thread. The game thread itself still returns, and
        // join confirms it ends within five seconds.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> waitFor("setup", () -> !gameThread.isAlive()));
        assertTrue(failure.getMessage(), failure.getMessage().contains("ConfigurationFetcher is disabled"));
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());

        ServiceManager.mServiceManager = null;
        // Called on the test thread, which is Robolectric's main thread, so this takes the
        // UI-thread path and must still return a manager without gameEngine.
        assertNotNull(ServiceManager.unityStart(config.toString(), unityActivity, "en", () -> {}));
    }

    /**
     * A Unity game starts the SDK from its scripts' thread on an activity resumed long before:
     * that resume is the app start, with the session, one fetch, the splash and ready.
     */
    @Test
    public void unityStartOnAResumedActivityBeginsTheFirstSession() throws Exception {
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager manager = unityStart(unityActivity, examplePsdkJson().toString());
        waitFor("ready", () -> mUnityHeard.contains("onPsdkReady"));
        // The exact list shows the splash added and then ready, with nothing removed until
        // appIsReady is called below.
        assertEquals(List.of("onSplashAdded", "onPsdkReady"), mUnityHeard);
        assertEquals(1, manager.getAppLifeCycleMgr().getSessionNumber());
        assertEquals(1, requestsTo(CONFIGURATION_PATH).size());
        // Removing the splash is left to the game's own ready call on the life cycle manager.
        manager.getAppLifeCycleMgr().appIsReady();
        waitFor("the splash removed", () -> mUnityHeard.contains("onSplashRemoved"));
    }
}
