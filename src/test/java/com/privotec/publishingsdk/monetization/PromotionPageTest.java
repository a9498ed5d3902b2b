/*
 * Checks the promotion page from fetch to display. The promotion JSON, its skin zip and its ad
 * units land under ttpsdk/promoPage in the cache, and the page opens from there in a WebView on
 * the game's window, or in PromotionPageWebViewActivity when openOnNewActivity is set. Its close
 * and play links end the show with onClosed. readyGame and show share the start-up and display
 * steps, and link pulls a link's href out of the cached index.html, so the test follows the URL
 * the page itself holds. The refetch check relies on LocalBackend's ETag, the quoted md5 of the
 * served bytes after {{server}} is replaced.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity;
import com.privotec.publishingsdk.services.LocationMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.LocalBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PromotionPageTest extends HostTest {
    /**
     * LocalBackend maps this GET path to
     * promotions/google/com.privotec.publishingsdk/sessionStart.json in its data folder.
     */
    private static final String PROMOTION = "/rest/promotions/google/com.privotec.publishingsdk/sessionStart/";

    /**
     * One launch checks the cache layout and both links; a stop and restart of the activity then
     * checks that the second fetch sends If-None-Match.
     */
    @Test
    public void aFetchedPromotionIsCachedShownAndItsActionsWork() throws Exception {
        startGame();
        LocationMgr locationMgr = readyGame();
        File cache = new File(mGame.getCacheDir(), "ttpsdk/promoPage");
        assertTrue(new File(cache, "sessionStart/index.html").isFile());
        assertTrue(new File(cache, "sessionStart/content.json").isFile());
        // Skins are cached under the md5 of their full download URL, which holds the back end's
        // port, so the folder name has to be computed at run time.
        assertTrue(new File(cache, "skins/" + Utils.md5(mBackend.url() + "/files/skins/basic.zip") + "/index.html").isFile());
        assertTrue(new File(cache, "adUnits/unit1/index.html").isFile());

        // The page's close link removes the view and the game hears onClosed.
        WebView webView = show(locationMgr);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file://" + cache + "/sessionStart/index.html?"));
        assertReadsNoOtherFiles(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        waitFor("onShown", () -> heard("onShown sessionStart"));
        assertTrue(client.shouldOverrideUrlLoading(webView, link(cache, "close")));
        // The wait needs both the callback and the view's removal from the decor view, as closing
        // must do both.
        waitFor("the view to go", () -> heard("onClosed sessionStart") && findWebView(mGame.getWindow().getDecorView()) == null);

        // The shown page was used up; it is ready again from the cache, and its play link opens the link.
        waitFor("sessionStart ready again", () -> locationMgr.isLocationReady("sessionStart") > 0);
        // The first show's onClosed is already in the list, so it is cleared to make the next
        // onClosed check see only the second show.
        mGame.mHeard.clear();
        webView = show(locationMgr);
        client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, link(cache, "play")));
        waitFor("onClosed", () -> heard("onClosed sessionStart") && findWebView(mGame.getWindow().getDecorView()) == null);
        // The play link ends the show and starts an ACTION_VIEW intent for the link's target;
        // getNextStartedActivity takes that intent off Robolectric's record of started activities.
        Intent opened = shadowOf(mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/othergame"), opened.getData());
        // LocalBackend answers 404 to /impressions/unit1 but logs every request before routing it,
        // so the impression shows up in requestsTo anyway.
        waitFor("the impression and the click's record", () -> analyticsRecords().contains("Location Manager Pop Ups - Click")
                && !requestsTo("/impressions/unit1").isEmpty());

        // A new session fetches again with the ETag; on 304 the cached content serves.
        List<LocalBackend.Request> fetches = requestsTo(PROMOTION);
        // One fetch so far, with no If-None-Match, since nothing was cached before it.
        assertEquals(1, fetches.size());
        assertNull(fetches.get(0).headers().get("If-None-Match"));
        // The test relies on the idle between stop and restart to make the restart count as a new
        // session that fetches again.
        mController.pause().stop();
        idleFor(400);
        mController.restart().resume();
        waitFor("a second fetch", () -> requestsTo(PROMOTION).size() == 2);
        // Rebuilds the exact bytes LocalBackend served, with {{server}} replaced by its url,
        // because the ETag is the md5 of those bytes and not of the file on disk.
        String served = new String(Files.readAllBytes(mBackendData.toPath().resolve("promotions/google/com.privotec.publishingsdk/sessionStart.json")),
                StandardCharsets.UTF_8).replace("{{server}}", mBackend.url());
        // The client must send the tag back with its quotes, as a quoted string of 32 hex digits.
        assertEquals("\"" + Utils.md5(served) + "\"", requestsTo(PROMOTION).get(1).headers().get("If-None-Match"));
        // After the 304 nothing new was downloaded, so sessionStart being ready here shows that
        // the cached content was kept.
        waitFor("sessionStart ready from the cache", () -> ((Source) mGame.mServiceManager.getPromotionPage()).isLocationReady("sessionStart"));
    }

    /**
     * With openOnNewActivity on, show starts PromotionPageWebViewActivity with the cached page's
     * URL instead of adding a view to the game's window.
     */
    @Test
    public void openOnNewActivityShowsThePageInItsOwnActivity() throws Exception {
        Path file = mBackendData.toPath().resolve("remote-config/google/com.privotec.publishingsdk.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // put replaces any promotionPage object already in the configuration with one that holds
        // only openOnNewActivity.
        config.put("promotionPage", new JSONObject().put("openOnNewActivity", true));
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));

        // The promotion page takes the setting when it is created: from the launch after the one
        // that fetched and saved the configuration.
        startGame();
        readyGame();
        waitFor("the configuration saved", () -> new File(mGame.getCacheDir(), "ttpsdk/configuration.json").isFile());
        relaunchGame();
        LocationMgr locationMgr = readyGame();
        assertTrue(locationMgr.show("sessionStart") > 0);
        waitFor("the activity", () -> shadowOf(mGame).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mGame).getNextStartedActivity();
        assertEquals(PromotionPageWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra(PromotionPageWebViewActivity.EXTRA_URL);
        // The URL is the assertion's message, so a failure shows what was sent.
        assertTrue(url, url.startsWith("file://" + mGame.getCacheDir() + "/ttpsdk/promoPage/sessionStart/index.html?"));

        // The game's activity is paused while the page's activity is in front, as when one
        // activity covers another. It resumes only after the page's activity is destroyed.
        mController.pause();
        // Robolectric does not launch activities from started intents, so the page's activity is
        // built by hand from the recorded intent.
        ActivityController<PromotionPageWebViewActivity> page = Robolectric.buildActivity(PromotionPageWebViewActivity.class, intent).setup();
        WebView webView = findWebView(page.get().getWindow().getDecorView());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertReadsNoOtherFiles(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        // In its own activity the close link finishes that activity instead of removing a view.
        assertTrue(client.shouldOverrideUrlLoading(webView, link(new File(mGame.getCacheDir(), "ttpsdk/promoPage"), "close")));
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        mController.resume();
        // The callbacks are awaited only once the game is back in front.
        waitFor("onShown and onClosed", () -> heard("onShown sessionStart") && heard("onClosed sessionStart"));
    }

    /**
     * Shared start-up: reports the app ready, then waits until onPsdkReady was heard and
     * sessionStart answers ready. It is called once per launch, after startGame or relaunchGame.
     */
    private LocationMgr readyGame() {
        LocationMgr locationMgr = mGame.mServiceManager.getLocationMgr();
        mGame.appIsReady();
        idleFor(3);
        waitFor("sessionStart", () -> heard("onPsdkReady") && locationMgr.isLocationReady("sessionStart") > 0);
        return locationMgr;
    }

    /**
     * Returns the WebView once it is attached to the game's window; callers must still call
     * onPageFinished themselves.
     */
    private WebView show(LocationMgr locationMgr) {
        assertTrue(locationMgr.show("sessionStart") > 0);
        waitFor("the page's view", () -> findWebView(mGame.getWindow().getDecorView()) != null);
        return findWebView(mGame.getWindow().getDecorView());
    }

    /** The href of the cached page's link with the given id. */
    private static String link(File cache, String id) throws Exception {
        String page = new String(Files.readAllBytes(new File(cache, "sessionStart/index.html").toPath()), StandardCharsets.UTF_8);
        // The id must come right before href in the tag, with one space between them; the id goes
        // into the pattern unquoted, so only ids without regex characters match as written.
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
        // A page without such a link fails the test here rather than giving null.
        assertTrue(matcher.find());
        return matcher.group(1);
    }
}
