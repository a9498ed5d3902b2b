package com.privotec.publishingsdk.banners;

import org.json.JSONObject;

/**
 * The admob banner entry. The Google Mobile Ads SDK is not part of this build, so it never has an
 * ad: each request fails at once and the waterfall moves on to the next service.
 */
public class AdMobAdsService extends AdsService {

    protected final String mName;

    /**
     * Only the name is kept. getName reports it in logs and analytics.
     */
    public AdMobAdsService(boolean[] connectivity, String adKey, String name, String orientation, JSONObject attributes) {
        TAG = AdMobAdsService.class.getSimpleName();
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }
}
