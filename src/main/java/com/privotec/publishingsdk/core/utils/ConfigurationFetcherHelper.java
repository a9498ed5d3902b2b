/*
 * Reads typed settings from a local map, with a remote dictionary laid over it. Every lookup goes
 * through get, which asks the configuration fetcher afresh for the dictionary named by the service
 * name. Answers therefore change as soon as the fetcher's data does. The typed getters coerce
 * loosely: numbers may be text, booleans may be "true" or "false" text, maps are rendered as JSON
 * text, and JSONObject.NULL counts as absent. A helper made by getHelper has no service name, so
 * it sees only its own map.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a service's settings. Nested objects are kept as Maps and arrays as JSONArrays. With a
 * service name, the fetched configuration's dictionary for that service answers first and the
 * local settings after it; with a delegate too, the delegate hears the configuration fetcher.
 */
public class ConfigurationFetcherHelper {
    private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();

    /**
     * Never null; a null config becomes an empty map. A map passed in is kept, not copied, so the
     * caller's later changes show through.
     */
    private final Map<String, Object> mMap;
    private final String mServiceName;

    public ConfigurationFetcherHelper(JSONObject config, String serviceName, ConfigurationFetcherDelegate delegate) {
        this(toMap(config), serviceName, delegate);
    }

    public ConfigurationFetcherHelper(Map<String, Object> config, String serviceName, ConfigurationFetcherDelegate delegate) {
        mMap = config == null ? new HashMap<String, Object>() : config;
        mServiceName = serviceName;
        // The delegate is registered only when both a service name and a fetcher exist at
        // construction; a fetcher that appears later never learns of it.
        if (serviceName != null && delegate != null) {
            ConfigurationFetcher fetcher = ServiceManager.instance().getConfigurationFetcher();
            if (fetcher != null) {
                fetcher.addConfigurationFetcherDelegate(delegate);
            }
        }
    }

    public Map<String, Object> getMap() {
        Map<String, Object> remote = getRemote();
        if (remote == null) {
            return mMap;
        }
        // Remote entries replace local ones key by key on a copy, leaving mMap unchanged. Without
        // a remote dictionary, the kept local map itself is returned, not a copy.
        Map<String, Object> map = new HashMap<>(mMap);
        map.putAll(remote);
        return map;
    }

    public Map<String, Object> getMap(String key) {
        Object value = get(key);
        // toMap has already turned nested objects of a JSON config into maps, so a JSONObject here
        // comes from the remote dictionary or from a map the caller built.
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public ConfigurationFetcherHelper getHelper(String key) {
        Map<String, Object> map = getMap(key);
        // The child has no service name, so it holds the nested value found now, remote or local,
        // and won't see later remote changes.
        return map == null ? null : new ConfigurationFetcherHelper(map, null, null);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            // A nested map is rendered as JSON text, such as {"a":1}, rather than Map's own {a=1}.
            return new JSONObject((Map) value).toString();
        }
        return value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text is matched without regard to case, so "TRUE" gives true. A missing key gives the
        // default, and so does other text such as "1", since String.valueOf(null) is "null".
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.parseBoolean(value.toString());
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.longValue();
    }

    public int getInt(String key, int defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.intValue();
    }

    public float getFloat(String key, float defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.floatValue();
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException e) {
                Log.e(TAG, "getJSONArray: " + key + " is not an array");
                return null;
            }
        }
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                Log.e(TAG, "getJSONObject: " + key + " is not an object");
                return null;
            }
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONObject getJSONObject() {
        return new JSONObject(getMap());
    }

    private Object get(String key) {
        Map<String, Object> remote = getRemote();
        // containsKey decides the source, so a remote key holding JSONObject.NULL hides the local
        // value and yields null instead of falling back.
        Object value = remote != null && remote.containsKey(key) ? remote.get(key) : mMap.get(key);
        return value == JSONObject.NULL ? null : value;
    }

    private Map<String, Object> getRemote() {
        if (mServiceName == null) {
            return null;
        }
        ConfigurationFetcher fetcher = ServiceManager.instance().getConfigurationFetcher();
        return fetcher == null ? null : fetcher.getDictionary(mServiceName);
    }

    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Text is parsed as a double, so "7.9" makes getInt and getLong return 7, truncated.
            // Text like "abc" is logged and treated as missing. A Boolean goes through toString
            // and fails the same way.
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, "getNumber: " + key + " is not a number - " + value);
            return null;
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.opt(key);
                // Recurses only into objects; arrays stay JSONArrays, including any objects inside
                // them.
                map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
            }
        }
        return map;
    }
}
