/*
 * Drives calls the game makes on the ServiceManager and checks their effects through the location
 * manager, banners, delegates and the back end's request log. Where ads matter, each test first
 * waits until sessionStart is ready, so a later zero can only come from the call under test.
 * purchaseAd is checked at once and after a relaunch. reportLevel, the sync messages and
 * setLanguage are checked in one session and then in a new one begun by a long pause.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.privotec.publishingsdk.services.LocationMgr;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class GameCallsTest extends HostTest {

    @Test
    public void purchaseAdTurnsAdsOffNowAndAtTheNextStart() {
        startGame();
        mGame.appIsReady();
        LocationMgr locations = mGame.mServiceManager.getLocationMgr();
        waitFor("sessionStart to be ready", () -> locations.isLocationReady("sessionStart") > 0);

        mGame.mServiceManager.purchaseAd();
        assertEquals(0, locations.isLocationReady("sessionStart"));
        mGame.mServiceManager.getBanners().show();
        // A condition that holds at once still idles the main looper once, so whatever show()
        // posted has run before onBannerShown is checked.
        waitFor("the show request", () -> true);
        assertFalse(heard("onBannerShown"));

        relaunchGame();
        mGame.appIsReady();
        // The ads-off state outlives the relaunch, and the location manager reports it as a
        // disabled-service failure for sessionStart.
        waitFor("the rules and the promotion", () -> heard("onLocationFailed sessionStart PSDK_LOCATIONMGR_SERVICE_IS_DISABLED_ERROR"));
        assertEquals(0, mGame.mServiceManager.getLocationMgr().isLocationReady("sessionStart"));
    }

    @Test
    public void levelLanguageAndSyncMessagesReachTheirServices() throws Exception {
        startGame();
        mGame.appIsReady();
        LocationMgr locations = mGame.mServiceManager.getLocationMgr();
        waitFor("sessionStart to be ready", () -> locations.isLocationReady("sessionStart") > 0);
        assertEquals(0, locations.isLocationReady("levelUp"));
        mGame.mServiceManager.reportLevel(7);
        assertTrue(locations.isLocationReady("levelUp") > 0);

        assertEquals("game:hello", mGame.mServiceManager.unitySyncMessageWithReturn("greet", "hello"));
        mGame.mServiceManager.unitySyncMessage("save", "slot1");
        assertTrue(heard("sendSyncMessage save slot1"));

        mGame.mServiceManager.setLanguage("fr");
        assertEquals("fr", mGame.mServiceManager.getLanguage());
        mController.pause();
        // Pausing, moving the clock on 301 seconds and resuming makes the resume a new session. A
        // second fetch then goes out with sessionNumber 2 and the language set above.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        mController.resume();
        waitFor("the new session's fetch", () -> requestsTo(CONFIGURATION_PATH).size() == 2);
        JSONObject body = new JSONObject(requestsTo(CONFIGURATION_PATH).get(1).body());
        assertEquals("fr", body.getString("language"));
        assertEquals(2, body.getInt("sessionNumber"));
    }

    @Test
    public void withoutAUnitySyncDelegateTheGameGetsNull() {
        startGame();
        ServiceManager.setUnitySyncDelegate(null);
        // With the delegate cleared, the call still returns rather than throwing.
        assertNull(mGame.mServiceManager.unitySyncMessageWithReturn("greet", "hello"));
    }
}
