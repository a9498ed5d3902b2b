/*
 * Stores ad unit files under a per-unit folder in the app's cache and counts each unit's
 * impressions and clicks. download fetches each file url that has no file of the same name in the
 * unit's folder yet, stopping at the first failure; increment keeps the counters in a private
 * preferences file per unit id.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.InAppDelegate;

/**
 * Shared by the promotion pages: keeps the ad units' files in promoPage/adUnits/<id>/ and counts
 * each unit's impressions and clicks in the preferences file "adUnitGatheredData" + id.
 */
public class AdUnitMgr {
    private static final String TAG = AdUnitMgr.class.getSimpleName();

    protected PublishingSDKAppInfo mAppInfo;
    protected PublishingSDKFileUtils mFileUtils;
    protected String mAdUnitsDir;

    public AdUnitMgr(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate) {
        mAppInfo = appInfo;
        mFileUtils = new PublishingSDKFileUtils();
        mAdUnitsDir = appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/";
    }

    /**
     * Downloads the files of the ad unit that are not on disk yet. Runs on the calling thread.
     */
    public boolean download(AdUnit adUnit) {
        // For unit id 7 this is the cache dir followed by /ttpsdk/promoPage/adUnits/7.
        String dir = getAdUnitDir(adUnit.getAdUnitId());
        if (!mFileUtils.isFileExist(dir)) {
            mFileUtils.makeDir(dir);
        }

        HttpConnector connector = new HttpConnector();
        for (String url : adUnit.getFiles()) {
            // The local name is the url's last path segment: ".../img/a.png" gives dir + "/a.png";
            // a url without a slash keeps its whole text, since lastIndexOf returns -1.
            String file = dir + "/" + url.substring(url.lastIndexOf('/') + 1);
            // Files already on disk are skipped, so a second call only fetches what is missing.
            if (!mFileUtils.isFileExist(file) && !connector.startDownload(url, dir)) {
                Log.e(TAG, "failed to download file - " + url + " - of ad unit - " + adUnit.getAdUnitId());
                return false;
            }
        }
        return true;
    }

    public String getAdUnitDir(String adUnitId) {
        return mAdUnitsDir + adUnitId;
    }

    public void onImpression(String adUnitId) {
        increment(adUnitId, "impressions");
    }

    public void onClicked(String adUnitId) {
        increment(adUnitId, "clicks");
    }

    protected void increment(String adUnitId, String key) {
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences("adUnitGatheredData" + adUnitId, Context.MODE_PRIVATE);
        // Reads the current count, defaulting to 0, and stores it plus one, so the first
        // impression stores 1.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
