/*
 * Thin wrapper over one SharedPreferences file with a fixed name, so every instance of the app
 * reads and writes the same store. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background. A read right after a set therefore sees the new value, but
 * the save itself may still be pending.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across runs, in the app's private preferences.
 */
public class LocalStorage {
    private static final String PREFERENCES_NAME = "com.privotec.publishingsdk.LocalStorage";

    private final SharedPreferences mPreferences;

    public LocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasKey(String key) {
        return mPreferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * Reading a key stored with another type, such as a String, throws ClassCastException instead
     * of returning the default.
     */
    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public void delete(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
