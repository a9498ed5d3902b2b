/*
 * Holds one ad unit's id and its file urls, read from and written to JSON under the same "id" and
 * "files" keys, so toJson output can be fed back into fromJson.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad unit of a promotion page: its id and the urls of its files, which are kept in
 * promoPage/adUnits/<id>/.
 */
public class AdUnit {

    protected String mAdUnitId;
    protected List<String> mFiles = new ArrayList<>();

    public void fromJson(JSONObject json) throws JSONException {
        // A missing "id" throws JSONException, while a missing "files" array just leaves the list
        // empty.
        mAdUnitId = json.getString("id");
        mFiles.clear();
        JSONArray files = json.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                mFiles.add(files.getString(i));
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", mAdUnitId);
        json.put("files", new JSONArray(mFiles));
        return json;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public List<String> getFiles() {
        return mFiles;
    }
}
