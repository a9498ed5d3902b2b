/*
 * Holds the game-wide state that other services read. The experiment and audience are parsed once,
 * in the constructor. Callers set the level and scene name later. The profile values are looked up
 * on each call: each getter asks ServiceManager for the configuration fetcher and reads its
 * "global" dictionary. They therefore return null until a fetcher with that dictionary exists, and
 * follow it when it changes.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.InternalService;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the services share about the game: its experiment, audience, level and scene, and the
 * profile the fetched configuration names.
 */
public class GlobalData implements InternalService {

    public enum AudienceMode {
        CHILDREN,
        NON_CHILDREN,
        MIXED_CHILDREN,
        MIXED_NON_CHILDREN,
        MIXED_UNKNOWN
    }

    public static class Audience {
        private final int mAge;
        private final AudienceMode mAudienceMode;

        Audience(int age, AudienceMode audienceMode) {
            mAge = age;
            mAudienceMode = audienceMode;
        }

        public int getAge() {
            return mAge;
        }

        public AudienceMode getAudienceMode() {
            return mAudienceMode;
        }
    }

    public static class Experiment {
        private final JSONObject mJson;

        Experiment(JSONObject json) {
            // A null experiment becomes an empty object, so the getters below return null instead
            // of throwing.
            mJson = json == null ? new JSONObject() : json;
        }

        public String getId() {
            return mJson.optString("id", null);
        }

        public String getGroup() {
            return mJson.optString("group", null);
        }

        public String getName() {
            return mJson.optString("name", null);
        }
    }

    private final Experiment mExperiment;
    private final Audience mAudience;
    private int mLevel;
    private String mSceneName;

    public GlobalData(PublishingSDKAppInfo appInfo, String orientation, AppLifeCycleMgr appLifeCycleMgr, JSONObject experimentJson, JSONObject globalJson, boolean rewardedAdsConfigured) {
        mExperiment = new Experiment(experimentJson);
        // globalJson must not be null. A missing age gives -1 and a missing audienceMode gives
        // NON_CHILDREN. Any other text must match a constant's name exactly, case included, or
        // valueOf throws IllegalArgumentException and construction fails.
        mAudience = new Audience(globalJson.optInt("age", -1), AudienceMode.valueOf(globalJson.optString("audienceMode", AudienceMode.NON_CHILDREN.name())));
    }

    public Experiment getExperiment() {
        return mExperiment;
    }

    public Audience getAudience() {
        return mAudience;
    }

    /**
     * Addresses without a scheme are always reached over https (see HttpConnector).
     */
    public boolean doesWorkWithHttps() {
        return true;
    }

    public String getProfileId() {
        return getFetchedGlobal("profileId");
    }

    public String getProfileName() {
        return getFetchedGlobal("profileName");
    }

    public int getLevel() {
        return mLevel;
    }

    public void reportLevel(int level) {
        mLevel = level;
    }

    public void setSceneName(String sceneName) {
        mSceneName = sceneName;
    }

    private String getFetchedGlobal(String key) {
        ConfigurationFetcher fetcher = ServiceManager.instance().getConfigurationFetcher();
        Map<String, Object> global = fetcher == null ? null : fetcher.getDictionary("global");
        Object value = global == null ? null : global.get(key);
        // Values that are not strings come back through toString, so a numeric profileId of 42 is
        // returned as "42".
        return value == null ? null : value.toString();
    }
}
