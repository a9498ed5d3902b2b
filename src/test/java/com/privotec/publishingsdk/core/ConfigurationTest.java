/*
 * Checks the configuration fetch through the example host running on the local back end. The first
 * test covers what the first start sends, and how the answer reaches the fetcher, the logger and a
 * cache file. It then checks that an offline relaunch answers from that cache without a second
 * request. A second test checks how ConfigurationFetcherHelper reads settings: it prefers a
 * service's fetched dictionary over the local map, and it turns nested JSON into maps, helpers and
 * strings. Both tests wait for onConfigurationLoaded before reading anything the fetch fills in.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigurationTest extends HostTest {
    @Test
    public void appStartFetchesCachesAndFallsBackOffline() throws Exception {
        startGame();
        waitFor("the configuration", () -> heard("onConfigurationLoaded"));

        // get(0) is the first start's fetch, and its JSON body carries the start's parameters;
        // sessionNumber 1 marks the first session.
        JSONObject body = new JSONObject(requestsTo(CONFIGURATION_PATH).get(0).body());
        assertEquals("en", body.getString("language"));
        assertEquals("Android", body.getString("os"));
        assertEquals("portrait", body.getString("orientation"));
        assertEquals(1, body.getInt("sessionNumber"));
        assertEquals("exp1", body.getString("experimentId"));
        assertEquals("NON_CHILDREN", body.getString("audienceMode"));
        // The user id is read back from the SDK rather than fixed, so the check holds whatever id
        // the SDK gave this user.
        assertEquals(mGame.mServiceManager.getUserData().getUserId(), body.getString("userId"));

        ConfigurationFetcher fetcher = mGame.mServiceManager.getConfigurationFetcher();
        // profileId is not set locally but read from the back end's answer, so it shows the
        // fetched result was stored in the fetcher.
        assertEquals("profile7", fetcher.getDictionary("global").get("profileId"));
        // the fetcher's thread sets the log level after it told the delegates
        waitFor("the fetched log level", () -> mGame.mServiceManager.mLogger.mLogLevel == 2);

        // The file is polled rather than checked at once, because the write need not be done when
        // onConfigurationLoaded arrives.
        File cached = new File(mGame.getCacheDir(), "ttpsdk/configuration.json");
        waitFor("configuration.json", cached::exists);

        // offline, the next start answers from the cached configuration after the short timeout
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric's connectivity shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        relaunchGame();
        waitFor("the cached configuration", () -> heard("onConfigurationLoaded"));
        assertEquals("profile7", mGame.mServiceManager.getConfigurationFetcher().getDictionary("global").get("profileId"));
        // Still one request in all: the relaunch never reached the back end, so profile7 can only
        // have come from configuration.json.
        assertEquals(1, requestsTo(CONFIGURATION_PATH).size());
    }

    @Test
    public void serviceSettingsAnswerFromTheFetchedDictionaryFirst() throws Exception {
        startGame();
        waitFor("the configuration", () -> heard("onConfigurationLoaded"));

        // These local banner settings are overridden wherever the fetched banners dictionary has
        // the same key, so adDisplayTime reads 30 instead of the local 10.
        Map<String, Object> local = new HashMap<>();
        local.put("adDisplayTime", 10L);
        local.put("showBannerAds", true);
        ConfigurationFetcherHelper banners = new ConfigurationFetcherHelper(local, "banners", null);
        assertEquals(30, banners.getInt("adDisplayTime", 0));
        assertTrue(banners.getBool("showBannerAds", false));
        assertTrue(banners.getJSONArray("bannersProviders") instanceof JSONArray);
        // With a null service name there is no fetched dictionary to look in, so a key found only
        // there gives null.
        assertNull(new ConfigurationFetcherHelper(local, null, null).getJSONArray("bannersProviders"));

        // Built straight from JSON, the helper exposes object a as a Map and as a nested helper.
        // Its string "7" parses to 7L, the array b reads back as the text [1,2], and a boolean
        // asked of an object key gives the default false.
        ConfigurationFetcherHelper nested = new ConfigurationFetcherHelper(new JSONObject("{\"a\":{\"b\":[1,2],\"c\":\"7\"}}"), null, null);
        assertTrue(nested.getMap().get("a") instanceof Map);
        assertEquals(7L, nested.getHelper("a").getLong("c", 0));
        assertEquals("[1,2]", nested.getHelper("a").getString("b"));
        assertEquals(2, nested.getJSONObject("a").getJSONArray("b").length());
        // A missing key gives a null helper, not an empty one, so callers must check before
        // chaining.
        assertNull(nested.getHelper("missing"));
        assertFalse(nested.getBool("a", false));
    }
}
