/*
 * Holds a provider object that is built by reflection from a class name. It reports under the
 * analytics name it was given, not under its class name.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;

/**
 * A mediated banner provider, loaded by class name. Without its providers class it stays empty and
 * BannersImpl leaves it out of the waterfall.
 */
public class RealAdsService extends AdsService {

    protected Object mAdsProviders;
    protected final String mClassName;
    protected final String mNameForAnalytics;

    public RealAdsService(boolean[] connectivity, String adKey, String className, String nameForAnalytics, String orientation) {
        TAG = RealAdsService.class.getSimpleName();
        mClassName = className;
        mNameForAnalytics = nameForAnalytics;
    }

    @Override
    protected void initBannerAds() {
        super.initBannerAds();
        // initialize runs initBannerAds again on each waterfall rebuild. The null check builds the
        // providers only once, and a failed attempt is tried again on the next rebuild.
        if (mAdsProviders == null) {
            try {
                // Needs a no-argument constructor. Any failure, from loading the class to running
                // the constructor, is caught below and leaves mAdsProviders null.
                mAdsProviders = ServiceManager.instance().loadAdProviderClass(mClassName).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Log.e(TAG, "banners: " + mNameForAnalytics + " providers were not created: " + e + ". is the file " + mNameForAnalytics + ".jar included in the project?");
            }
        }
    }

    @Override
    public String getName() {
        return mNameForAnalytics;
    }
}
