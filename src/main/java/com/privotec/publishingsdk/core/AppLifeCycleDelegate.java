package com.privotec.publishingsdk.core;

/**
 * Base of every service that follows the app's life cycle. Every callback is a no-op here.
 */
public abstract class AppLifeCycleDelegate {

    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
    }

    public void onPaused() {
    }

    public void onStop() {
    }

    /**
     * appIsReady comes when the game says its loading is done. On a restart or a new session,
     * onPsdkNotReady comes before onResume and onPsdkReady comes later.
     */
    public void appIsReady() {
    }

    public void onPsdkReady() {
    }

    public void onPsdkNotReady() {
    }
}
