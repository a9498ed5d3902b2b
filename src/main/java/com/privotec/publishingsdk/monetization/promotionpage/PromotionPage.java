/*
 * Models one location's promotion: fromJson and toJson move its fields to and from JSON, and
 * startDownload brings the skin zip and every ad unit's files to disk, then tells the
 * LocationInternalDelegate whether the location loaded or failed. Skins are shared by url through
 * an md5-named folder, while ad unit files and click and impression counts go through the shared
 * AdUnitMgr. startDownload runs on the calling thread and sets mLocation, on which the later path
 * lookups depend.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.InAppDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promotion of one location, as the server answers it and as content.json keeps it:
 * { "id", "skinUrl" (a zip), "page" (the html file in the skin, default index.html), "video",
 *   "iapCampaign", "queryInfo": { key: price }, "adUnits": [ { "id", "files": [ url, ... ] } ] }
 */
public class PromotionPage {
    private static final String TAG = PromotionPage.class.getSimpleName();

    protected PublishingSDKAppInfo mAppInfo;
    protected LocationInternalDelegate mDelegate;
    protected AdUnitMgr mAdUnitMgr;
    protected PublishingSDKFileUtils mFileUtils;
    protected String mCacheDir;
    protected String mId;
    protected String mSkinUrl;
    protected String mPage;
    protected boolean mVideo;
    protected boolean mIapCampaign;
    /**
     * Each "queryInfo" value is read as a string, so a numeric price comes back as its text.
     */
    protected Map<String, String> mQueryInfo;
    protected List<AdUnit> mAdUnits;
    protected String mLocation;
    /**
     * Becomes true only after a startDownload that succeeded; nothing in this class sets it back
     * to false.
     */
    protected boolean mLoaded;

    public PromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, AdUnitMgr adUnitMgr, InAppDelegate inAppDelegate) {
        mAppInfo = appInfo;
        mDelegate = delegate;
        mAdUnitMgr = adUnitMgr;
        mFileUtils = new PublishingSDKFileUtils();
        mCacheDir = appInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mQueryInfo = new HashMap<>();
        mAdUnits = new ArrayList<>();
        mLoaded = false;
    }

    /**
     * The collections are cleared first, so a second call replaces their contents rather than
     * appending; a missing "id" or "skinUrl", or a bad ad unit, throws JSONException and may leave
     * the fields partly updated.
     */
    public boolean fromJson(JSONObject json) throws JSONException {
        mId = json.getString("id");
        mSkinUrl = json.getString("skinUrl");
        mPage = json.optString("page", "index.html");
        mVideo = json.optBoolean("video", false);
        mIapCampaign = json.optBoolean("iapCampaign", false);

        mQueryInfo.clear();
        JSONObject queryInfo = json.optJSONObject("queryInfo");
        if (queryInfo != null) {
            for (Iterator<String> it = queryInfo.keys(); it.hasNext(); ) {
                String key = it.next();
                mQueryInfo.put(key, queryInfo.getString(key));
            }
        }

        mAdUnits.clear();
        JSONArray adUnits = json.optJSONArray("adUnits");
        if (adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                AdUnit adUnit = new AdUnit();
                adUnit.fromJson(adUnits.getJSONObject(i));
                mAdUnits.add(adUnit);
            }
        }
        return true;
    }

    /**
     * Returns null instead of throwing when building the JSON fails, so callers must check for
     * null.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", mId);
            json.put("skinUrl", mSkinUrl);
            json.put("page", mPage);
            json.put("video", mVideo);
            json.put("iapCampaign", mIapCampaign);
            json.put("queryInfo", new JSONObject(mQueryInfo));
            JSONArray adUnits = new JSONArray();
            for (AdUnit adUnit : mAdUnits) {
                adUnits.put(adUnit.toJson());
            }
            json.put("adUnits", adUnits);
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "failed to create json of promotion page - " + mId + ". exception - " + e.getMessage());
            return null;
        }
    }

    /**
     * Brings the skin and the ad units to disk, skipping what is there already, then tells the
     * delegate. Runs on the calling thread.
     */
    public void startDownload(String location) {
        // Stored first, so later path lookups use this location even when the download fails.
        mLocation = location;
        boolean success = downloadSkin();
        // The loop stops at the first failed step: a failed skin skips every ad unit, and a
        // failure of unit 2 skips units 3 onward.
        for (int i = 0; success && i < mAdUnits.size(); i++) {
            success = mAdUnitMgr.download(mAdUnits.get(i));
        }

        if (success) {
            mLoaded = true;
            mDelegate.onLocationLoaded(location, this);
        } else {
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
        }
    }

    /**
     * The skin zip is unpacked into skins/<md5(skinUrl)>; a folder without the page is downloaded again.
     */
    protected boolean downloadSkin() {
        // The folder is named by the md5 of the skin url, so pages with the same skin url share
        // one unpacked copy.
        String skinDir = mCacheDir + "skins/" + Utils.md5(mSkinUrl);
        if (mFileUtils.isFileExist(skinDir + "/" + mPage)) {
            return true;
        }

        mFileUtils.clearDir(skinDir);
        if (!mFileUtils.isFileExist(skinDir)) {
            mFileUtils.makeDir(skinDir);
        }
        // The zip is expected under the url's last path segment, for example ".../blue.zip" gives
        // skinDir + "/blue.zip", so this must match the name the download gives the file.
        String zipFile = skinDir + "/" + mSkinUrl.substring(mSkinUrl.lastIndexOf('/') + 1);
        if (!getConnector().startDownload(mSkinUrl, skinDir)) {
            Log.e(TAG, "failed to download skin - " + mSkinUrl);
            return false;
        }
        if (!new ZipDecompress(zipFile, skinDir).unzip()) {
            Log.e(TAG, "failed to unzip skin - " + mSkinUrl);
            return false;
        }
        // The zip is deleted after unpacking, and success still requires the page, so a zip
        // without, for example, index.html at its root fails.
        mFileUtils.removeFile(zipFile);
        return mFileUtils.isFileExist(skinDir + "/" + mPage);
    }

    public boolean isLocationReadyWeak() {
        return mLoaded;
    }

    /**
     * Unlike isLocationReadyWeak, this also checks that the files are still on disk.
     */
    public boolean isLocationReady() {
        return mLoaded && verifyOnDisk();
    }

    /**
     * Checks that the location's page and the ad units' folders are still on disk.
     */
    public boolean verifyOnDisk() {
        // For location "main" and page index.html this checks promoPage/main/index.html under the
        // cache dir; a null location means startDownload never ran.
        if (mLocation == null || !mFileUtils.isFileExist(mCacheDir + mLocation + "/" + mPage)) {
            return false;
        }
        for (AdUnit adUnit : mAdUnits) {
            // Only each unit's folder is checked, not the files inside it.
            if (!mFileUtils.isFileExist(mAdUnitMgr.getAdUnitDir(adUnit.getAdUnitId()))) {
                return false;
            }
        }
        return true;
    }

    public String getSkinUrl() {
        return mSkinUrl;
    }

    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    public String getPromotionPagePath() {
        return "file://" + mCacheDir + mLocation + "/" + mPage;
    }

    public Map<String, String> getQueryInfo() {
        return mQueryInfo;
    }

    public boolean isVideo() {
        return mVideo;
    }

    public boolean isIapCampaign() {
        return mIapCampaign;
    }

    public String getId() {
        return mId;
    }

    public void onClicked(String location, String adUnitId) {
        // A null unit id records no click.
        if (adUnitId != null) {
            mAdUnitMgr.onClicked(adUnitId);
        }
    }

    public void updateAdUnitsImpressions(List<String> adUnitIds) {
        for (String adUnitId : adUnitIds) {
            mAdUnitMgr.onImpression(adUnitId);
        }
    }

    /**
     * A new connector is made on each call, and subclasses can override this to supply another.
     */
    protected HttpConnector getConnector() {
        return new HttpConnector();
    }
}
