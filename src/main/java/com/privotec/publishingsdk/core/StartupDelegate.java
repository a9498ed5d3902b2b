package com.privotec.publishingsdk.core;

/**
 * Callback interface whose one method is invoked when startup signals readiness.
 */
public interface StartupDelegate {
    void onPsdkReady();
}
