/*
 * Listener told whether a fetch succeeded and when connectivity changes.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
    void onConfigurationFetched(boolean success);
    void onConnectivityChanged();
}
