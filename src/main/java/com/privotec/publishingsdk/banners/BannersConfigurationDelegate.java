package com.privotec.publishingsdk.banners;

/**
 * Told when the banners configuration was (re)loaded.
 */
public interface BannersConfigurationDelegate {
    /**
     * Called after every fetch, whether or not it succeeded.
     */
    void onConfigurationUpdate();
}
