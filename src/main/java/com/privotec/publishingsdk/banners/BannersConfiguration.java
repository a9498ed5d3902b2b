/*
 * Reads banner settings through a ConfigurationFetcherHelper built over the publisher's settings
 * and the "banners" section, with this object as its fetch listener. The getters pass straight
 * through to that helper. Each finished fetch, good or bad, becomes one onConfigurationUpdate call
 * on the delegate, and the delegate must be set because it is called without a null check.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONArray;

/**
 * The "banners" configuration: the fetched dictionary first, then the publisher's settings.
 */
public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {

    private static final String TAG = BannersConfiguration.class.getSimpleName();
    private static final String BANNERS = "banners";

    protected BannersConfigurationDelegate mDelegate;
    protected String mLanguage;
    protected ConfigurationFetcherHelper mConfigurationFetcher;

    public BannersConfiguration(Map<String, Object> publishersSettings, PublishingSDKAppInfo appInfo, String store, String language, String orientation, BannersConfigurationDelegate delegate) {
        mDelegate = delegate;
        mLanguage = language;
        // This object is passed to the helper as its ConfigurationFetcherDelegate, which is how
        // onConfigurationFetched is reached.
        mConfigurationFetcher = new ConfigurationFetcherHelper(publishersSettings, BANNERS, this);
    }

    public boolean getBool(String key, boolean def) {
        return mConfigurationFetcher.getBool(key, def);
    }

    public int getInt(String key, int def) {
        return mConfigurationFetcher.getInt(key, def);
    }

    public String getString(String key) {
        return mConfigurationFetcher.getString(key);
    }

    public JSONArray getJSONArray(String key) {
        return mConfigurationFetcher.getJSONArray(key);
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    /**
     * Only logs; a connectivity change alters no setting here.
     */
    public void onConnectivityStateChanged(boolean connected) {
        Log.v(TAG, "banners: connectivity: " + connected);
    }

    @Override
    public void onConfigurationFetched(boolean succeeded) {
        // Whether or not the fetch succeeded, the configuration now in hand is handed on.
        Log.v(TAG, "banners: onConfigurationFetched: " + succeeded);
        mDelegate.onConfigurationUpdate();
    }

    @Override
    public void onConnectivityChanged() {
    }
}
