package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * The advertising id, kept in the app's preferences. A test id written there (testIDFA) is used as
 * it is. Without an id the delegate later hears an empty one, as on a device without ad services.
 * It hears it on the main thread, after getAdvertisingIdInfo has returned null to its caller.
 */
public class AdvertisingIdClient {
    /**
     * Both keys live in the preferences file named after the app's package, not in LocalStorage's
     * file.
     */
    private static final String KEY_ID = "com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.advertisingId";
    private static final String KEY_LIMIT = "com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.limitAdTrackingEnabled";

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    public static class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * The cached ad info at once, or null when none is cached; the delegate then hears it later.
     */
    public static AdInfo getAdvertisingIdInfo(Activity activity, final AdvertisingIdUpdateDelegate delegate) {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id != null) {
            // When only the id is stored, the limit flag reads as false.
            return new AdInfo(id, preferences.getBoolean(KEY_LIMIT, false));
        }
        // When no id is cached, the delegate must not be null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This is a null id with no tracking limit, as on a device without ad services.
                delegate.updateAdvertisingId(new AdInfo(null, false));
            }
        });
        return null;
    }
}
