package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.services.LocationMgr;


import org.junit.Test;

public class BannersTest extends HostTest {

    private WebView bannerView() {
        for (int i = 0; i < mGame.mGameLayout.getChildCount(); i++) {
            View view = mGame.mGameLayout.getChildAt(i);
            if (view instanceof WebView) {
                return (WebView) view;
            }
        }
        return null;
    }

    @Test
    public void houseAdBannerShowsAndHides() {
        startGame();
        mGame.appIsReady();
        waitFor("the banners configuration", () -> heard("onBannerConfigurationUpdate"));
        waitFor("the ready signal", () -> heard("onPsdkReady"));

        // the fetched configuration names an admob provider: it leads the waterfall, the house ads end it
        BannersImpl banners = (BannersImpl) mGame.mServiceManager.getBanners();
        assertEquals("admob", banners.mAdsServices.get(0).getName());
        assertSame(banners.mHouseAdsService, banners.mAdsServices.get(banners.mAdsServices.size() - 1));

        assertTrue(banners.show());
        waitFor("the house-ad view in the game's layout", () -> bannerView() != null);
        WebView view = bannerView();
        String page = shadowOf(view).getLastLoadedUrl();
        assertEquals("file://" + mGame.getCacheDir() + "/ttpsdk/houseAds/index.html?height=50&width=320", page);

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, page);
        waitFor("onBannerShown", () -> heard("onBannerShown"));
        assertTrue(banners.isShown());

        // a click on the page: the store page opens and the click is logged
        assertTrue(client.shouldOverrideUrlLoading(view, "privotec://click?id=com.example.other"));
        assertEquals("market://details?id=com.example.other", shadowOf(mGame).getNextStartedActivity().getDataString());
        waitFor("the click in analytics", () -> analyticsRecords().contains("\"House ads\":\"com.example.other\""));

        banners.hide();
        waitFor("onBannerHidden", () -> heard("onBannerHidden"));
        assertNull(bannerView());
        assertFalse(banners.isShown());

        // no banner while a location is on screen
        LocationMgr locations = mGame.mServiceManager.getLocationMgr();
        assertNotEquals(0L, locations.isLocationReady("sessionStart"));
        locations.show("sessionStart");
        assertTrue(locations.isViewVisible());
        assertFalse(banners.show());
        assertNull(bannerView());
    }
}
