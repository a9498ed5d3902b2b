/*
 * Plays rewarded ads through the SDK's waterfall of ad networks, checking which network played and
 * the order of callbacks the game hears. startUntilAnAdIsReady launches the game and waits for
 * onPsdkReady, then adIsReady, before returning the service. heardOf cuts the heard callbacks down
 * to the given names, keeping their order. Removing the AdColony app id from the served
 * configuration makes the waterfall fall through to Unity Ads.
 */
package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.services.Banners;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RewardedAdsTest extends HostTest {

    private RewardedAdsServiceImpl startUntilAnAdIsReady() {
        startGame();
        mGame.appIsReady();
        waitFor("the ready signal", () -> heard("onPsdkReady"));
        waitFor("adIsReady", () -> heard("adIsReady"));
        return (RewardedAdsServiceImpl) mGame.mServiceManager.getRewardedAdsService();
    }

    /**
     * retainAll keeps order and duplicates, so a callback heard twice shows twice; names never
     * heard simply do not appear.
     */
    private List<String> heardOf(String... names) {
        List<String> heard = new ArrayList<>(mGame.mHeard);
        heard.retainAll(Arrays.asList(names));
        return heard;
    }

    /**
     * The banner is hidden for the ad and shown again after it: the expected list puts
     * onBannerHidden before adWillShow, and onBannerShown between the reward and adDidClose.
     * adShouldNotReward is in the filter so that a withheld reward would show up as a mismatch.
     */
    @Test
    public void theWaterfallPlaysAnAdAndRewardsThePlayer() {
        RewardedAdsServiceImpl rewardedAds = startUntilAnAdIsReady();
        assertTrue(rewardedAds.isAdReady());
        Banners banners = mGame.mServiceManager.getBanners();
        assertTrue(banners.show());
        waitFor("onBannerShown", () -> heard("onBannerShown"));

        mGame.mHeard.clear();
        assertTrue(rewardedAds.showAd());
        assertEquals("adcolony", rewardedAds.shortName());
        // The banner is already hidden when showAd returns, before any callback is awaited.
        assertFalse(banners.isShown());
        waitFor("adDidClose", () -> heard("adDidClose"));
        assertEquals(Arrays.asList("onBannerHidden", "adWillShow", "adShouldReward", "onBannerShown", "adDidClose"),
                heardOf("onBannerHidden", "adWillShow", "adShouldReward", "adShouldNotReward", "onBannerShown", "adDidClose"));
        assertTrue(banners.isShown());
    }

    @Test
    public void withoutAdColonyKeysUnityAdsPlays() throws Exception {
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        String served = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        // The replace must match the configuration text exactly, spaces and trailing comma
        // included; if it does not, the file stays unchanged and AdColony still plays.
        Files.write(config.toPath(), served.replace("\"adColonyApplicationId\": \"app-test\", ", "").getBytes("UTF-8"));

        RewardedAdsServiceImpl rewardedAds = startUntilAnAdIsReady();
        assertTrue(rewardedAds.showAd());
        assertEquals("unityads", rewardedAds.shortName());
        waitFor("adDidClose", () -> heard("adDidClose"));
        assertEquals(Arrays.asList("adWillShow", "adShouldReward", "adDidClose"),
                heardOf("adWillShow", "adShouldReward", "adShouldNotReward", "adDidClose"));
    }
}
