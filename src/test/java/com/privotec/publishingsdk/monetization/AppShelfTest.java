/*
 * Checks the app shelf web page opened through WebViewService, either over the game's own window
 * or in a separate WebViewActivity. startShelf starts the game and points the service at
 * index.html in the cache's appshelf folder. It then finds the WebView added to the game's window
 * or takes the intent the service started. Each test drives the page's WebViewClient by hand with
 * privotec links. Sound, animation-end and analytics links reach the game's delegates or the
 * analytics files, and an app link opens its decoded https link and closes the shelf.
 * ShelfDelegate records callbacks so the order onShown, onClicked, onClosed can be checked
 * exactly.
 */
package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.monetization.appshelf.WebViewService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppShelfTest extends HostTest {
    private static final String APP_LINK = "privotec://appshelf?id=com.example.othergame&link=https%3A%2F%2Fexample.com%2Fothergame&appName=Other";

    /**
     * Filled by ShelfDelegate in call order and synchronized, as the waits read it while callbacks
     * may come from elsewhere.
     */
    private final List<String> mShelfHeard = Collections.synchronizedList(new ArrayList<String>());
    private File mShelfDir;
    private String mShelfUrl;

    @Test
    public void theShelfOverTheGameOpensAnAppAndCloses() throws Exception {
        startShelf(false);
        WebView webView = findWebView(mGame.getWindow().getDecorView());
        // The loaded URL is the shelf file with query parameters appended, beginning with width.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(mShelfUrl + "?width="));
        assertReadsNoOtherFiles(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView does not run the page, so the test calls onPageFinished itself
        // before sending links.
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // A true result from shouldOverrideUrlLoading means the client handled the privotec link
        // itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "privotec://playSound?soundFile=tap.mp3"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "privotec://startAnimationEnded"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "privotec://analytics?event_name=Shelf%20Scrolled&row=2"));
        // The sound file is resolved against the shelf folder, so tap.mp3 is heard as its full
        // path under appshelf.
        assertTrue(heard("onPlaySound " + mShelfDir + "/tap.mp3") && heard("onStartAnimationEnded"));
        // The event name arrives decoded from %20 to a space; it is polled because the analytics
        // records are written to files later.
        waitFor("the analytics record", () -> analyticsRecords().contains("Shelf Scrolled"));

        assertTrue(client.shouldOverrideUrlLoading(webView, APP_LINK));
        // The shelf counts as closed only when the delegate heard onClosed and the WebView has
        // left the game's window.
        waitFor("the shelf to close", () -> mShelfHeard.contains("onClosed") && findWebView(mGame.getWindow().getDecorView()) == null);
        assertEquals(List.of("onShown", "onClicked", "onClosed"), mShelfHeard);
        assertOpened(Uri.parse("https://example.com/othergame"));
    }

    @Test
    public void theShelfInItsOwnActivityReachesTheServiceThroughBroadcasts() throws Exception {
        Intent intent = startShelf(true);
        // The intent names WebViewActivity and carries the shelf URL and folder as extras, which
        // the activity built below reads.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra(WebViewActivity.EXTRA_URL).startsWith(mShelfUrl + "?width="));
        assertEquals(mShelfDir.getPath(), intent.getStringExtra(WebViewActivity.EXTRA_APP_SHELF_DIR));

        // The game is paused as it would be when the shelf's activity comes to the front.
        mController.pause();
        ActivityController<WebViewActivity> shelf = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Focus is given explicitly; onShown is then awaited, since from the separate activity it
        // reaches the service by broadcast.
        shelf.windowFocusChanged(true);
        WebView webView = findWebView(shelf.get().getWindow().getDecorView());
        assertEquals(intent.getStringExtra(WebViewActivity.EXTRA_URL), shadowOf(webView).getLastLoadedUrl());
        assertReadsNoOtherFiles(webView);
        waitFor("onShown", () -> mShelfHeard.contains("onShown"));

        // a link the page does not handle, such as a mail link, is left to the web view
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:friend@example.com"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, APP_LINK));
        waitFor("onClosed", () -> mShelfHeard.contains("onClosed"));
        assertEquals(List.of("onShown", "onClicked", "onClosed"), mShelfHeard);
        assertOpened(Uri.parse("https://example.com/othergame"));
        // One second of main-looper time lets the delayed finish run before the activity is
        // checked as finishing.
        idleFor(1);
        assertTrue(shelf.get().isFinishing());
    }

    /** Opens the shelf over the started game; in its own activity, returns the activity's intent. */
    private Intent startShelf(boolean ownActivity) {
        startGame();
        mShelfDir = new File(mGame.getCacheDir(), "appshelf");
        mShelfUrl = "file://" + mShelfDir + "/index.html";
        // The last argument chooses the separate activity over a WebView added to the game's
        // window.
        new WebViewService(new ShelfDelegate(), mGame).openWebViewWithUrl(mShelfUrl, mGame, "google", ownActivity);
        if (ownActivity) {
            // The started intent is returned for the test to launch the activity itself.
            return shadowOf(mGame).getNextStartedActivity();
        }
        assertNotNull(findWebView(mGame.getWindow().getDecorView()));
        return null;
    }

    private void assertOpened(Uri link) {
        // Takes the next activity started from the game, which must be an ACTION_VIEW of the given
        // link.
        Intent opened = shadowOf(mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getData());
    }

    /**
     * Records only each callback's name; the location and caller arguments are ignored.
     */
    private class ShelfDelegate implements LocationInternalDelegate {
        public void onLocationLoaded(String location, Object caller) { mShelfHeard.add("onLocationLoaded"); }
        public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) { mShelfHeard.add("onLocationFailed"); }
        public void onShown(String location, Object caller) { mShelfHeard.add("onShown"); }
        public void onShowFailed(String location, Object caller) { mShelfHeard.add("onShowFailed"); }
        public void onClosed(String location, Object caller) { mShelfHeard.add("onClosed"); }
        public void onClicked(String location, Object caller) { mShelfHeard.add("onClicked"); }
    }
}
