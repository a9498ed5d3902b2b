/*
 * Builds a view intent for a link, or for an app id's store page when the link is null or empty,
 * and starts it from the given activity. When nothing can open the intent, it logs instead of
 * throwing.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a link, or the store page of an app id when there is no link.
 */
public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();

    public void OpenAppImpl(String store, String appId, String link, Activity activity) {
        String url = link;
        if (url == null || url.isEmpty()) {
            if (appId == null || appId.isEmpty()) {
                Log.e(TAG, "OpenAppImpl: neither a link nor an app id was given");
                return;
            }
            url = "amazon".equalsIgnoreCase(store) ? "amzn://apps/android?p=" + appId : "market://details?id=" + appId;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenAppImpl: no activity can open " + url);
        }
    }
}
