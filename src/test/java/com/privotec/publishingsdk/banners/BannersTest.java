/*
 * Drives the banner service from start to finish in the example game. The configuration's admob
 * provider leads the waterfall and the house ads end it. Showing a banner loads the house-ad page
 * from the cache folder into a WebView added to the game layout. The test feeds the page's load
 * and link callbacks through that view's client, then checks hiding, and checks that no banner
 * shows while a location is on screen.
 */
package com.privotec.publishingsdk.banners;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;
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

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class BannersTest extends HostTest {

    /**
     * Returns the first WebView among the game layout's children, or null when no banner view is
     * attached.
     */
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
    public void houseAdBannerShowsAndHides() throws Exception {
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
        // The page size comes as query parameters: 50 high and 320 wide.
        assertEquals("file://" + mGame.getCacheDir() + "/ttpsdk/houseAds/index.html?height=50&width=320", page);
        // the page and its ads are put in place from the library's assets
        File folder = new File(mGame.getCacheDir(), "ttpsdk/houseAds");
        assertTrue(Files.readString(new File(folder, "index.html").toPath()).contains("houseAds.json"));
        JSONObject ad = new JSONObject(Files.readString(new File(folder, "houseAds.json").toPath())).getJSONArray("ads").getJSONObject(0);
        String id = ad.getString("id");

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Robolectric does not finish page loads itself, so the test calls onPageFinished; that is
        // what makes the banner count as shown.
        client.onPageFinished(view, page);
        waitFor("onBannerShown", () -> heard("onBannerShown"));
        assertTrue(banners.isShown());

        // the page's links, as it sends them: the ad's view is logged; a tap opens its store page and is logged
        assertTrue(client.shouldOverrideUrlLoading(view, "privotec://houseads?view=1&id=" + encode(id, UTF_8)));
        assertNull(shadowOf(mGame).getNextStartedActivity());
        // Without view, the link opens an activity whose data is the ad's link.
        assertTrue(client.shouldOverrideUrlLoading(view, "privotec://houseads?id=" + encode(id, UTF_8) + "&link=" + encode(ad.getString("link"), UTF_8)));
        assertEquals(ad.getString("link"), shadowOf(mGame).getNextStartedActivity().getDataString());
        // The analytics records hold the view and the tap under separate keys, each with the ad
        // id.
        waitFor("the view and the tap in analytics", () -> analyticsRecords().contains("\"House ads View\":\"" + id + "\"")
                && analyticsRecords().contains("\"House ads\":\"" + id + "\""));

        banners.hide();
        waitFor("onBannerHidden", () -> heard("onBannerHidden"));
        assertNull(bannerView());
        assertFalse(banners.isShown());

        // no banner while a location is on screen
        LocationMgr locations = mGame.mServiceManager.getLocationMgr();
        // A nonzero value means the location is ready.
        assertNotEquals(0L, locations.isLocationReady("sessionStart"));
        locations.show("sessionStart");
        assertTrue(locations.isViewVisible());
        // show refuses while the location view is visible, and no banner view is added.
        assertFalse(banners.show());
        assertNull(bannerView());
    }
}
