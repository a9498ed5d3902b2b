/*
 * Drives the location manager end to end against the local back end, checking what isLocationReady
 * answers, which callbacks the game hears and how the downloaded rules script gates both. Each
 * test edits the served remote configuration or promotion files before startGame, so that the
 * launch is served the edited files. The promotion page, cast to Source, holds the content for
 * each location. The location manager's answer also depends on the rules script, on appIsReady, on
 * the reported level and on purchaseAd.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.services.LocationMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

public class LocationMgrTest extends HostTest {
    /**
     * The test passes this link to shouldOverrideUrlLoading as one the page would follow, then
     * expects onClosed, so it acts as the page's close request.
     */
    private static final String CLOSE = "privotec:?response=%7B%22actions%22%3A%5B%7B%22type%22%3A%22close%22%7D%5D%7D";

    /**
     * Covers the whole cycle for sessionStart: content loaded but held back until appIsReady, then
     * shown and closed through the page's WebView. It also covers a failed show for an unknown
     * location, and purchaseAd turning off a location that is not forced.
     */
    @Test
    public void theRulesScriptDecidesWhichLocationsShowAndTheGameHearsThem() throws Exception {
        // "shop" is forced: purchaseAd leaves it on.
        editConfig(locationMgr -> locationMgr.getJSONObject("locations").put("shop",
                new JSONObject("{\"source\":[\"promotionPage\"],\"forceShow\":true}")));
        // Gives shop its own promotion by copying sessionStart's file; without it the page would
        // have no content for shop, and the last check that shop stays ready would have nothing to
        // show.
        Path promotions = mBackendData.toPath().resolve("promotions/google/com.privotec.publishingsdk");
        Files.copy(promotions.resolve("sessionStart.json"), promotions.resolve("shop.json"));

        LocationMgr locationMgr = startGame().mServiceManager.getLocationMgr();
        Source promotionPage = (Source) mGame.mServiceManager.getPromotionPage();
        // The test takes this file appearing in the cache as the sign that the rules script
        // arrived.
        File rules = new File(mGame.getCacheDir(), "ttpsdk/locMgr/location_rules.js");
        // The game hears loaded once the script runs and the page is ready, before the SDK is ready.
        waitFor("the rules script and the page", () -> rules.isFile() && heard("onLocationLoaded sessionStart"));
        // The page alone already has sessionStart, yet the location manager answers 0 until the
        // app is ready, so readiness needs both the page's content and the SDK's state.
        assertTrue(promotionPage.isLocationReady("sessionStart"));
        assertEquals(0, locationMgr.isLocationReady("sessionStart"));

        // idleFor lets the work that appIsReady starts move on before the wait for onPsdkReady.
        mGame.appIsReady();
        idleFor(3);
        waitFor("onPsdkReady", () -> heard("onPsdkReady"));
        assertTrue(locationMgr.isLocationReady("sessionStart") > 0);

        // Robolectric does not render pages, so onPageFinished is called by hand; only after it
        // does onShown follow.
        assertTrue(locationMgr.show("sessionStart") > 0);
        waitFor("the page's view", () -> findWebView(mGame.getWindow().getDecorView()) != null);
        WebView webView = findWebView(mGame.getWindow().getDecorView());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        waitFor("onShown", () -> heard("onShown sessionStart"));
        // True means the WebView does not navigate to the link itself; the SDK acts on it and ends
        // the show.
        assertTrue(client.shouldOverrideUrlLoading(webView, CLOSE));
        waitFor("onClosed", () -> heard("onClosed sessionStart"));

        // An unknown location gives 0 from show, and the game hears onShowFailed with that
        // location's name.
        assertEquals(0, locationMgr.show("nowhere"));
        waitFor("onShowFailed", () -> heard("onShowFailed nowhere"));

        // Both must be ready again, so that the zeros after purchaseAd come from the purchase and
        // not from content still reloading after the show.
        waitFor("sessionStart ready again", () -> locationMgr.isLocationReady("sessionStart") > 0 && locationMgr.isLocationReady("shop") > 0);
        mGame.mServiceManager.purchaseAd();
        assertEquals(0, locationMgr.isLocationReady("sessionStart"));
        assertTrue(locationMgr.isLocationReady("shop") > 0);
    }

    /**
     * Readiness of levelUp follows the level reported to the rules script: level 2 gives 0 and
     * level 3 a positive value. No wait stands between a report and its check, so the answer
     * changes at once.
     */
    @Test
    public void theScriptSeesTheReportedLevel() throws Exception {
        LocationMgr locationMgr = startGame().mServiceManager.getLocationMgr();
        mGame.appIsReady();
        idleFor(3);
        // Both the ready signal and levelUp's content must be in before levels are reported, or a
        // 0 could come from missing content instead of the rule.
        waitFor("levelUp's page", () -> heard("onPsdkReady") && heard("onLocationLoaded levelUp"));

        mGame.mServiceManager.reportLevel(2);
        assertEquals(0, locationMgr.isLocationReady("levelUp"));
        mGame.mServiceManager.reportLevel(3);
        assertTrue(locationMgr.isLocationReady("levelUp") > 0);
    }

    /**
     * The script URL points at a file the back end does not hold. The page still loads
     * sessionStart, but the location manager neither reports it ready nor tells the game that it
     * loaded.
     */
    @Test
    public void withoutTheScriptNoLocationIsReady() throws Exception {
        editConfig(locationMgr -> locationMgr.put("javascriptUrl", mBackend.url() + "/files/missing.zip"));
        LocationMgr locationMgr = startGame().mServiceManager.getLocationMgr();
        Source promotionPage = (Source) mGame.mServiceManager.getPromotionPage();
        mGame.appIsReady();
        idleFor(3);
        // Requiring a request to the missing file makes the checks below run only after the script
        // was asked for and failed, not before.
        waitFor("the page", () -> heard("onPsdkReady") && promotionPage.isLocationReady("sessionStart")
                && !requestsTo("/files/missing.zip").isEmpty());

        assertEquals(0, locationMgr.isLocationReady("sessionStart"));
        assertFalse(heard("onLocationLoaded sessionStart"));
    }

    /**
     * Lets an edit throw the checked JSONException that JSONObject.put declares, which a plain
     * Consumer could not.
     */
    private interface ConfigEdit {
        void edit(JSONObject locationMgr) throws Exception;
    }

    /** Edits the locationMgr section of the remote configuration that the back end serves. */
    private void editConfig(ConfigEdit edit) throws Exception {
        // LocalBackend reads files anew on each request, so the edit needs no server restart, only
        // a fetch after it.
        Path file = mBackendData.toPath().resolve("remote-config/google/com.privotec.publishingsdk.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // getJSONObject throws if the configuration has no locationMgr object, so an edit never
        // lands in a new, empty section.
        edit.edit(config.getJSONObject("locationMgr"));
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
    }
}
