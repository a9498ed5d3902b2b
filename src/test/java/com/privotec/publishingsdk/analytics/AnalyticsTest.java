/*
 * Host tests of the analytics service that run the example game under Robolectric. Each test edits
 * the fake back end's remote configuration or the local psdk.json, starts the game, then reads the
 * records written to the stream file in the cache folder, one JSON object per line. The helpers
 * count records by eventName, find the first with a given name and read an end record's
 * eventDuration. AppsFlyer calls are checked through Robolectric's log under the AppsFlyerLib tag.
 * startGame, waitFor, idleFor and mBackendData come from HostTest.
 */
package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends HostTest {

    /**
     * First session: the back end gives neither the TT analytics key nor the AppsFlyer dev key, so
     * events are kept and purchases reach no one. After more than sessionTime in the background the
     * new session's fetch gives both: the kept events, the install referrer and both sessionStarts
     * reach the stream, and purchases reach AppsFlyer (a zero price does not).
     */
    @Test
    public void eventsReachTheStreamOnceTheKeyComesAndPurchasesReachAppsFlyer() throws Exception {
        // The remote configuration the fake back end serves for the app; the test rewrites it
        // between sessions.
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        // Keeps the full text so that the second session can restore both keys.
        String withKeys = Files.readString(config.toPath());
        JSONObject withoutKeys = new JSONObject(withKeys);
        // Removing analytics.ttAnalytics and the top-level appsFlyer leaves the first session with
        // neither key.
        withoutKeys.getJSONObject("analytics").remove("ttAnalytics");
        withoutKeys.remove("appsFlyer");
        Files.writeString(config.toPath(), withoutKeys.toString());
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // A referrer file placed before start; the SDK reads and deletes it, as the assertion
        // below checks.
        File installReferrer = new File(cacheDir, "ttpsdk/ir.json");
        installReferrer.getParentFile().mkdirs();
        Files.writeString(installReferrer.toPath(), "{\"referrer\":\"utm_source=test\"}");
        // Each line of this file is one record that was sent, so its absence means nothing was
        // sent.
        File stream = new File(cacheDir, "ttpsdk/kinesis/ttanalytics-events.stream");

        startGame();
        waitFor("the first configuration", () -> heard("onConfigurationLoaded"));
        ServiceManager manager = mGame.mServiceManager;
        // Logged before any key exists: it must be kept, then later sent with sessionIndex 1 and
        // its level param.
        manager.getAnalytics().logEvent(2L, "beforeKey", new JSONObject().put("level", 3), false);
        // A purchase made with no keys: it reaches nothing now, and later goes only to the stream,
        // never to AppsFlyer.
        manager.getAnalytics().reportPurchase("4.99", "USD", "coins");
        assertFalse("nothing is sent without a key", stream.exists());
        // The referrer file is consumed at start even though no key exists yet.
        assertFalse("the referrer is taken", installReferrer.exists());
        assertTrue(appsFlyerLog().isEmpty());

        // Restores both keys, so the fetch at the next session returns them.
        Files.writeString(config.toPath(), withKeys);
        mController.pause();
        // 301 s is just over the 300 s sessionTime, so the resume counts as a new session and
        // fetches again.
        idleFor(301);
        mController.resume();
        // Counts the game's onConfigurationLoaded calls; a count of two means the new session's
        // fetch has finished.
        waitFor("the second configuration", () -> Collections.frequency(mGame.mHeard, "onConfigurationLoaded") == 2);
        // Two sessionStart records, one for each session, show the stored backlog has gone out.
        waitFor("the kept events on the stream", () -> count(records(stream), "sessionStart") == 2);
        manager.getAnalytics().reportPurchase("4.99", "USD", "coins");
        // A zero price still goes to the stream but must not produce an AppsFlyer event.
        manager.getAnalytics().reportPurchase("0", "USD", "coins");
        mController.pause().stop();
        // Three purchases: the keyless one from the first session and both made now, zero price
        // included.
        waitFor("the purchases on the stream", () -> count(records(stream), "reportPurchase") == 3);

        List<JSONObject> records = records(stream);
        // Every record must carry this user id as ttID.
        String ttId = manager.getUserData().getUserId();
        List<String> sessionIndexes = new ArrayList<>();
        Set<Integer> logged = new HashSet<>();
        // Starts below zero, so a first record with sentEventCounter 0 still passes the growth
        // check.
        int sent = -1;
        for (JSONObject record : records) {
            assertEquals(ttId, record.getString("ttID"));
            assertFalse(record.isNull("sessionId"));
            // Set.add returns false on a repeat, so a duplicate logEventCounter fails the test.
            assertTrue("logEventCounter is unique", logged.add(record.getInt("logEventCounter")));
            // Strictly greater: the sent counter must rise with each record in file order.
            assertTrue("sentEventCounter grows", record.getInt("sentEventCounter") > sent);
            sent = record.getInt("sentEventCounter");
            // Session fields are checked on sessionStart records only.
            if (record.getString("type").equals("sessionStart")) {
                sessionIndexes.add(record.getString("sessionIndex"));
                assertEquals("A", record.getString("experimentGroup"));
                assertEquals("profile7", record.getString("profileId"));
            }
        }
        // One sessionStart per session, in order: indexes "1" then "2", as strings.
        assertEquals(List.of("1", "2"), sessionIndexes);
        // The event kept from before the key still carries the first session's index.
        assertEquals("1", named(records, "beforeKey").getString("sessionIndex"));
        assertEquals(3, named(records, "beforeKey").getJSONObject("params").getInt("level"));
        // The referrer read at first start arrives as the params of a single ApplicationInstalled
        // event.
        assertEquals("utm_source=test", named(records, "ApplicationInstalled").getJSONObject("params").getString("referrer"));
        assertEquals(1, count(records, "ApplicationInstalled"));
        assertEquals(3, count(records, "reportPurchase"));
        // Exactly one AppsFlyer event: the first purchase had no key and the zero-price one is
        // skipped, which leaves 4.99 USD.
        assertEquals(List.of("trackEvent af_purchase {af_currency=USD, af_revenue=4.99}"), appsFlyerLog());
    }

    /** A key past its sessionDuration is no valid key: events stay stored and nothing reaches the stream. */
    @Test
    public void anExpiredKeyKeepsEventsStored() throws Exception {
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        JSONObject expired = new JSONObject(Files.readString(config.toPath()));
        // A sessionDuration of 0 makes the fetched key count as already expired.
        expired.getJSONObject("analytics").put("sessionDuration", 0);
        Files.writeString(config.toPath(), expired.toString());
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();

        startGame();
        waitFor("the configuration", () -> heard("onConfigurationLoaded"));
        // Logged with null params while the key is expired.
        mGame.mServiceManager.getAnalytics().logEvent(2L, "whileExpired", null, false);
        // No stream file at all means no record was sent.
        assertFalse(new File(cacheDir, "ttpsdk/kinesis/ttanalytics-events.stream").exists());
        // The agent's store file under events still holds the kept event, found by its name.
        assertTrue(Files.readString(new File(cacheDir, "ttpsdk/events/TTAnalyticsAgent").toPath()).contains("whileExpired"));
    }

    /**
     * A timed event's end reaches the stream under its name with the end params and eventDuration,
     * the milliseconds since its start; one ended inside another keeps its own, and an end without
     * a start sends nothing.
     */
    @Test
    public void aTimedEventsEndCarriesItsDuration() throws Exception {
        startGame();
        waitFor("the configuration", () -> heard("onConfigurationLoaded"));
        Analytics analytics = mGame.mServiceManager.getAnalytics();
        // Taken just before the start, so levelEnd minus levelStart bounds the measured duration
        // from above.
        long levelStart = System.currentTimeMillis();
        // The last argument true starts a timed event, so a start record is sent now and an end
        // record comes with endLogEvent.
        analytics.logEvent(2L, "levelPlayed", new JSONObject().put("level", 4), true);
        // Real one-second sleeps, so the level spans at least three seconds and the bonus round at
        // least one.
        Thread.sleep(1000);
        long bonusStart = System.currentTimeMillis();
        analytics.logEvent(2L, "bonusRound", null, true);
        Thread.sleep(1000);
        // Ends the nested event first; its duration must count from its own start, not from the
        // level's.
        analytics.endLogEvent("bonusRound", new JSONObject().put("result", "lost"));
        long bonusEnd = System.currentTimeMillis();
        Thread.sleep(1000);
        analytics.endLogEvent("levelPlayed", new JSONObject().put("result", "won"));
        long levelEnd = System.currentTimeMillis();
        // There is no matching start, so no neverStarted record may appear.
        analytics.endLogEvent("neverStarted", new JSONObject().put("result", "none"));
        mController.pause().stop();
        // Two records for each event: its start and its end.
        waitFor("the starts and ends on the stream", () -> count(records(stream()), "levelPlayed") == 2 && count(records(stream()), "bonusRound") == 2);

        assertEquals(0, count(records(stream()), "neverStarted"));
        long level = ended(records(stream()), "levelPlayed", "won");
        // The level spans three sleeps, so at least 3000 ms, and at most the wall time between its
        // start and its end.
        assertTrue(level + " ms", level >= 3000 && level <= levelEnd - levelStart);
        long bonus = ended(records(stream()), "bonusRound", "lost");
        // At least the one sleep inside it, and never the level's whole span.
        assertTrue(bonus + " ms", bonus >= 1000 && bonus <= bonusEnd - bonusStart);
    }

    /** A key that only psdk.json gives is this launch's key: events reach the stream. */
    @Test
    public void aKeyOnlyInPsdkJsonIsFresh() throws Exception {
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        JSONObject withoutKey = new JSONObject(Files.readString(config.toPath()));
        // remove returns the removed key object, which is reused below for psdk.json.
        JSONObject ttAnalytics = (JSONObject) withoutKey.getJSONObject("analytics").remove("ttAnalytics");
        Files.writeString(config.toPath(), withoutKey.toString());
        JSONObject psdk = examplePsdkJson();
        // The key goes only into the local psdk.json, with its interval set to 1.
        psdk.getJSONObject("analytics").put("ttAnalytics", ttAnalytics.put("interval", 1));

        // Starts through unityStart, with a fresh activity and the edited psdk.json text, instead
        // of through startGame.
        ServiceManager manager = unityStart(Robolectric.buildActivity(Activity.class).setup().get(), psdk.toString());
        waitFor("ready", () -> mUnityHeard.contains("onPsdkReady"));
        manager.getAnalytics().logEvent(2L, "withLocalKey", null, false);
        // The event reaching the stream shows the local key counts as fresh.
        waitFor("the event on the stream", () -> count(records(stream()), "withLocalKey") == 1);
    }

    /**
     * The back end sends the same key on every launch, valid for sessionDuration (2 s) from when
     * it comes: a later launch, after that time and with the key in its cached configuration,
     * gets it fresh again and sends its events.
     */
    @Test
    public void theSameKeyOnALaterLaunchIsFresh() throws Exception {
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        JSONObject shortKey = new JSONObject(Files.readString(config.toPath()));
        // Gives the key a 2 s lifetime and an interval of 1.
        shortKey.getJSONObject("analytics").put("sessionDuration", 2).getJSONObject("ttAnalytics").put("interval", 1);
        Files.writeString(config.toPath(), shortKey.toString());

        startGame();
        waitFor("the first configuration", () -> heard("onConfigurationLoaded"));
        mGame.mServiceManager.getAnalytics().logEvent(2L, "firstLaunch", null, false);
        // Waits for the configuration to be saved, so the relaunch starts with the key in its
        // cache.
        waitFor("the configuration saved, 5 s on", () -> new File(mGame.getCacheDir(), "ttpsdk/configuration.json").isFile());
        relaunchGame();
        waitFor("the second configuration", () -> heard("onConfigurationLoaded"));
        // Logged on the relaunch; it reaches the stream only if the key is taken as fresh again.
        mGame.mServiceManager.getAnalytics().logEvent(2L, "secondLaunch", null, false);
        mController.pause().stop();
        // Each launch's event must appear exactly once.
        waitFor("both launches' events", () -> count(records(stream()), "firstLaunch") == 1 && count(records(stream()), "secondLaunch") == 1);
    }

    /**
     * The same stream path the first test builds, in the application's cache folder.
     */
    private static File stream() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "ttpsdk/kinesis/ttanalytics-events.stream");
    }

    /**
     * Parses the file line by line; a missing file gives an empty list, so the waits can poll
     * before anything is sent.
     */
    private static List<JSONObject> records(File stream) {
        List<JSONObject> records = new ArrayList<>();
        try {
            for (String line : stream.exists() ? Files.readAllLines(stream.toPath()) : List.<String>of()) {
                records.add(new JSONObject(line));
            }
        } catch (IOException | org.json.JSONException e) {
            // Unreadable or malformed lines fail the test instead of being skipped.
            throw new AssertionError(e);
        }
        return records;
    }

    /**
     * Returns the first match in file order; no match fails the test.
     */
    private static JSONObject named(List<JSONObject> records, String eventName) {
        for (JSONObject record : records) {
            if (eventName.equals(record.optString("eventName"))) {
                return record;
            }
        }
        throw new AssertionError("no " + eventName + " on the stream");
    }

    /** The eventDuration of the record of the event's end, the one whose params carry that result. */
    private static long ended(List<JSONObject> records, String eventName, String result) throws Exception {
        for (JSONObject record : records) {
            JSONObject params = record.optJSONObject("params");
            // Matches by both name and result, so a start record, which lacks that result, is
            // skipped.
            if (eventName.equals(record.optString("eventName")) && params != null && result.equals(params.optString("result"))) {
                // getLong throws if the end record has no eventDuration, which fails the test.
                return params.getLong("eventDuration");
            }
        }
        throw new AssertionError("no end of " + eventName + " on the stream");
    }

    /**
     * Counts every record with that eventName, starts and ends alike.
     */
    private static int count(List<JSONObject> records, String eventName) {
        int count = 0;
        for (JSONObject record : records) {
            if (eventName.equals(record.optString("eventName"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the AppsFlyerLib log messages that begin with trackEvent, which is how AppsFlyer
     * calls are seen in these tests.
     */
    private static List<String> appsFlyerLog() {
        List<String> tracked = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib")) {
            if (item.msg.startsWith("trackEvent")) {
                tracked.add(item.msg);
            }
        }
        return tracked;
    }
}
