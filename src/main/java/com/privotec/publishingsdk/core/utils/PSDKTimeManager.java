/*
 * Stamps elapsedRealtime on resume. On pause, it adds the elapsed span both to the session total
 * and to the stored lifetime total. The getters also add the span still running, so they stay
 * current while the game is in front. Any resume state other than ALCRS_RESUME starts a new
 * session at zero.
 */
package com.privotec.publishingsdk.core.utils;

import android.os.SystemClock;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

/**
 * Counts the time the game spends in the foreground, in this session and since install, in milliseconds.
 */
public class PSDKTimeManager extends AppLifeCycleDelegate {
    private static final String KEY_TOTAL_GAME_TIME = "psdkTotalGameTime";

    private final LocalStorage mLocalStorage;
    private long mSessionTime;
    /**
     * -1 means not in the foreground. currentForegroundTime then adds nothing, so a pause without
     * a prior resume adds zero.
     */
    private long mResumedAt = -1;

    public PSDKTimeManager(PublishingSDKAppInfo appInfo) {
        mLocalStorage = new LocalStorage(appInfo.getActivity());
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        if (resumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionTime = 0;
        }
        mResumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPaused() {
        long foreground = currentForegroundTime();
        mSessionTime += foreground;
        // Persisted on every pause: 120000 already stored plus a 30000 span becomes 150000.
        mLocalStorage.setLong(KEY_TOTAL_GAME_TIME, mLocalStorage.getLong(KEY_TOTAL_GAME_TIME, 0) + foreground);
        mResumedAt = -1;
    }

    public long getTotalSessionTime() {
        return mSessionTime + currentForegroundTime();
    }

    public long getTotalGameTime() {
        return mLocalStorage.getLong(KEY_TOTAL_GAME_TIME, 0) + currentForegroundTime();
    }

    private long currentForegroundTime() {
        return mResumedAt < 0 ? 0 : SystemClock.elapsedRealtime() - mResumedAt;
    }
}
