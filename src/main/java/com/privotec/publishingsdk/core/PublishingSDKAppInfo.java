/*
 * Wraps the hosting Activity and answers app facts from it: the cache folder path, the package
 * name as app id, and the version name.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class PublishingSDKAppInfo {
    private static final String TAG = PublishingSDKAppInfo.class.getSimpleName();

    private final Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    public String getAppVer() {
        // Looks up this app's own package. On NameNotFoundException the failure is logged and null
        // returned. versionName can also be null when the manifest sets none.
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get the app version - " + e.getMessage());
            return null;
        }
    }
}
