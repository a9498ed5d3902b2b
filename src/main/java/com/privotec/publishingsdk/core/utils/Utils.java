package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    /**
     * This is shared by the whole process and is null until an id is found.
     */
    private static String mAdvertisingId;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only the active network counts; without a connectivity manager this is false.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The banner size class from the screen's width in dp along the orientation the game runs in:
     * 728 dp and more is large, 468 dp and more is medium, anything else is small.
     */
    public static BannerSize calculateBannerSize(Activity activity, String orientation) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Any orientation but landscape uses the shorter side. 1080x1920 px at density 3 gives 360
        // dp (small) upright and 640 dp (medium) in landscape.
        float width = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        if ("landscape".equalsIgnoreCase(orientation)) {
            width = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        }
        if (width >= 728) {
            return BannerSize.BannerSizeLarge;
        }
        return width >= 468 ? BannerSize.BannerSizeMedium : BannerSize.BannerSizeSmall;
    }

    public static boolean compareJsonArrays(JSONArray first, JSONArray second) {
        // The texts are compared, so the same items in a different order are unequal.
        return first.toString().equals(second.toString());
    }

    /**
     * Caches the advertising id the app's preferences hold, for getAdvertisingId.
     */
    public static void initAdvertisingId(Activity activity) {
        AdvertisingIdClient.AdInfo info = AdvertisingIdClient.getAdvertisingIdInfo(activity, new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                // This runs only when nothing is cached, and it stores the null id it is given.
                mAdvertisingId = adInfo.getId();
            }
        });
        if (info != null) {
            mAdvertisingId = info.getId();
        }
    }

    public static String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * The object's top level as a map; nested values stay as they are.
     */
    public static Map<String, Object> jsonKeyValueToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * The strings of both arrays in order; either may be null.
     */
    public static String[] mergeJSONArrayToStringArray(JSONArray first, JSONArray second) {
        List<String> result = new ArrayList<>();
        for (JSONArray array : new JSONArray[]{first, second}) {
            for (int i = 0; array != null && i < array.length(); i++) {
                // Items that are not strings are added as their text.
                result.add(array.optString(i));
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Epoch time in seconds.
     */
    public static long now() {
        // The milliseconds are cut, not rounded.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The smallest bucket that holds the value, or "&gt;" and the largest bucket above them all.
     */
    public static String roundTo(int value, int[] buckets) {
        for (int bucket : buckets) {
            // The buckets must be ascending and not empty. With {5,10,20}, 7 gives "10" and 25
            // gives ">20".
            if (value <= bucket) {
                return String.valueOf(bucket);
            }
        }
        return ">" + buckets[buckets.length - 1];
    }

    /**
     * Parses the time stamp with the format; -1 when it can't be parsed.
     */
    public static long timeStampToSeconds(String timeStamp, String format) {
        try {
            // Locale.US makes month and day names parse the same on every device. Without a zone
            // in the format, the device's zone applies; a null stamp also gives -1.
            return new SimpleDateFormat(format, Locale.US).parse(timeStamp).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "timeStampToSeconds: failed to parse " + timeStamp);
            return -1;
        }
    }

    /**
     * The md5 of the text as hex, or null for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "md5: " + e.getMessage());
            return null;
        }
    }
}
