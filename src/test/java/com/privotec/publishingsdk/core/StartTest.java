package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.banners.BannersImpl;
import com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl;
import com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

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
        startGame().appIsReady();
        waitFor("the splash to go", () -> heard("onSplashRemoved"));
        ServiceManager.mServiceManager = null;
        JSONObject config;
        try (InputStream in = mGame.getAssets().open("psdk.json")) {
            config = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        config.getJSONObject("global").remove("store");
        assertNull(unityStart(config.toString()));

        config.getJSONObject("global").put("store", "google");
        ServiceManager manager = unityStart(config.toString());
        assertNotNull(manager);
        assertSame(manager, ServiceManager.instance());
        assertTrue(manager.getRewardedAdsService() instanceof RewardedAdsServiceImpl);
    }

    private ServiceManager unityStart(String configuration) throws Exception {
        AtomicReference<ServiceManager> result = new AtomicReference<>();
        Thread gameThread = new Thread(() -> result.set(ServiceManager.unityStart(configuration, mGame, "en", mGame)));
        gameThread.start();
        waitFor("unityStart to return", () -> !gameThread.isAlive());
        return result.get();
    }
}
