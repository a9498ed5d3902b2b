package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        String withKeys = Files.readString(config.toPath());
        JSONObject withoutKeys = new JSONObject(withKeys);
        withoutKeys.getJSONObject("analytics").remove("ttAnalytics");
        withoutKeys.remove("appsFlyer");
        Files.writeString(config.toPath(), withoutKeys.toString());
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        File installReferrer = new File(cacheDir, "ttpsdk/ir.json");
        installReferrer.getParentFile().mkdirs();
        Files.writeString(installReferrer.toPath(), "{\"referrer\":\"utm_source=test\"}");
        File stream = new File(cacheDir, "ttpsdk/kinesis/ttanalytics-events.stream");

        startGame();
        waitFor("the first configuration", () -> heard("onConfigurationLoaded"));
        ServiceManager manager = mGame.mServiceManager;
        manager.getAnalytics().logEvent(2L, "beforeKey", new JSONObject().put("level", 3), false);
        manager.getAnalytics().reportPurchase("4.99", "USD", "coins");
        assertFalse("nothing is sent without a key", stream.exists());
        assertFalse("the referrer is taken", installReferrer.exists());
        assertTrue(appsFlyerLog().isEmpty());

        Files.writeString(config.toPath(), withKeys);
        mController.pause();
        idleFor(301);
        mController.resume();
        waitFor("the second configuration", () -> Collections.frequency(mGame.mHeard, "onConfigurationLoaded") == 2);
        waitFor("the kept events on the stream", () -> count(records(stream), "sessionStart") == 2);
        manager.getAnalytics().reportPurchase("4.99", "USD", "coins");
        manager.getAnalytics().reportPurchase("0", "USD", "coins");
        mController.pause().stop();
        waitFor("the purchases on the stream", () -> count(records(stream), "reportPurchase") == 3);

        List<JSONObject> records = records(stream);
        String ttId = manager.getUserData().getUserId();
        List<String> sessionIndexes = new ArrayList<>();
        Set<Integer> logged = new HashSet<>();
        int sent = -1;
        for (JSONObject record : records) {
            assertEquals(ttId, record.getString("ttID"));
            assertFalse(record.isNull("sessionId"));
            assertTrue("logEventCounter is unique", logged.add(record.getInt("logEventCounter")));
            assertTrue("sentEventCounter grows", record.getInt("sentEventCounter") > sent);
            sent = record.getInt("sentEventCounter");
            if (record.getString("type").equals("sessionStart")) {
                sessionIndexes.add(record.getString("sessionIndex"));
                assertEquals("A", record.getString("experimentGroup"));
                assertEquals("profile7", record.getString("profileId"));
            }
        }
        assertEquals(List.of("1", "2"), sessionIndexes);
        assertEquals("1", named(records, "beforeKey").getString("sessionIndex"));
        assertEquals(3, named(records, "beforeKey").getJSONObject("params").getInt("level"));
        assertEquals("utm_source=test", named(records, "ApplicationInstalled").getJSONObject("params").getString("referrer"));
        assertEquals(1, count(records, "ApplicationInstalled"));
        assertEquals(3, count(records, "reportPurchase"));
        assertEquals(List.of("trackEvent af_purchase {af_currency=USD, af_revenue=4.99}"), appsFlyerLog());
    }

    /** A key past its sessionDuration is no valid key: events stay stored and nothing reaches the stream. */
    @Test
    public void anExpiredKeyKeepsEventsStored() throws Exception {
        File config = new File(mBackendData, "remote-config/google/com.privotec.publishingsdk.json");
        JSONObject expired = new JSONObject(Files.readString(config.toPath()));
        expired.getJSONObject("analytics").put("sessionDuration", 0);
        Files.writeString(config.toPath(), expired.toString());
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();

        startGame();
        waitFor("the configuration", () -> heard("onConfigurationLoaded"));
        mGame.mServiceManager.getAnalytics().logEvent(2L, "whileExpired", null, false);
        assertFalse(new File(cacheDir, "ttpsdk/kinesis/ttanalytics-events.stream").exists());
        assertTrue(Files.readString(new File(cacheDir, "ttpsdk/events/TTAnalyticsAgent").toPath()).contains("whileExpired"));
    }

    private static List<JSONObject> records(File stream) {
        List<JSONObject> records = new ArrayList<>();
        try {
            for (String line : stream.exists() ? Files.readAllLines(stream.toPath()) : List.<String>of()) {
                records.add(new JSONObject(line));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return records;
    }

    private static JSONObject named(List<JSONObject> records, String eventName) {
        for (JSONObject record : records) {
            if (eventName.equals(record.optString("eventName"))) {
                return record;
            }
        }
        throw new AssertionError("no " + eventName + " on the stream");
    }

    private static int count(List<JSONObject> records, String eventName) {
        int count = 0;
        for (JSONObject record : records) {
            if (eventName.equals(record.optString("eventName"))) {
                count++;
            }
        }
        return count;
    }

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
