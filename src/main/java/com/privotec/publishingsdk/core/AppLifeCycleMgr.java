package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.Splash;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the game's activity and tells the registered services of its resume, pause and stop.
 * Each resume is an app restart (the first one, or after more than restartTime seconds in the
 * background), a new session (after more than sessionTime seconds) or a plain resume. After a
 * restart or a new session the SDK is ready once the splash timer is done (at once without a
 * splash), or after psdkReadyTimeout seconds.
 */
public class AppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
    private static final String KEY_SESSION_NUMBER = "psdkSessionNumber";

    private final DelegateSyncMgr mDelegateSyncMgr;
    private final Activity mActivity;
    private final LocalStorage mLocalStorage;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a delegate may register from inside a callback without a
     * ConcurrentModificationException. A delegate added that way is not called in the current
     * pass.
     */
    private final List<AppLifeCycleDelegate> mDelegates = new CopyOnWriteArrayList<>();

    /**
     * The defaults are 5 minutes for a session, 1 hour for a restart, and 8 seconds for the ready
     * timeout.
     */
    private long mSessionTime = 300;
    private long mRestartTime = 3600;
    private long mPsdkReadyTimeout = 8;
    private Splash mSplash;
    /**
     * -1 means this instance was never paused, so its first resume is a restart.
     */
    private long mPausedAt = -1;
    private boolean mWaitingForReady = false;

    private final Runnable mReadyTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "psdk ready timeout");
            psdkReady();
        }
    };

    public AppLifeCycleMgr(DelegateSyncMgr delegateSyncMgr, Activity activity) {
        mDelegateSyncMgr = delegateSyncMgr;
        mActivity = activity;
        mLocalStorage = new LocalStorage(activity);
        // This hears every activity of the application, so each callback ignores any activity but
        // mActivity.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        if (activity.isResumed()) {
            // A game that starts the SDK after its activity resumed (Unity, from its scripts):
            // that resume counts as the first one, heard once wire has registered every service.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActivityResumed(mActivity);
                }
            });
        }
    }

    /**
     * Times in seconds.
     */
    public void setConfigParams(long sessionTime, long restartTime, long psdkReadyTimeout) {
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
        mPsdkReadyTimeout = psdkReadyTimeout;
    }

    public void register(AppLifeCycleDelegate delegate) {
        mDelegates.add(delegate);
    }

    public void setSplash(Splash splash) {
        mSplash = splash;
    }

    /**
     * Kept in local storage, so it counts restarts and new sessions across launches. It is 0
     * before the first one.
     */
    public long getSessionNumber() {
        return mLocalStorage.getLong(KEY_SESSION_NUMBER, 0);
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The game says its own loading is done.
     */
    public void appIsReady() {
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.appIsReady();
        }
    }

    public void onSplashScreenTimerDone() {
        // Posted to the main thread, so the delegates hear onPsdkReady there whatever thread the
        // splash calls from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                psdkReady();
            }
        });
    }

    public void onSplashScreenDone() {
        Log.d(TAG, "splash screen done");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        AppLifeCycleResumeState state = AppLifeCycleResumeState.ALCRS_RESUME;
        // Whole seconds, truncated. For example, a pause at 1,000,000 ms and a resume at 1,400,500
        // ms give 400 s. That is over 300 and not over 3600, so it is a new session. 300.9 s
        // counts as 300 and is a plain resume.
        long background = mPausedAt < 0 ? -1 : (SystemClock.elapsedRealtime() - mPausedAt) / 1000;
        if (mPausedAt < 0 || background > mRestartTime) {
            state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        } else if (background > mSessionTime) {
            state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
        }
        Log.d(TAG, "onResume " + state);
        if (state != AppLifeCycleResumeState.ALCRS_RESUME) {
            // Raised before any delegate hears the resume, so getSessionNumber already returns the
            // new number in onResume.
            mLocalStorage.setLong(KEY_SESSION_NUMBER, getSessionNumber() + 1);
            mWaitingForReady = true;
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onPsdkNotReady();
            }
        }
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onResume(state, activity);
        }
        // Held delegate calls are released only after the services have handled the resume.
        mDelegateSyncMgr.onResume();
        if (mWaitingForReady) {
            // Drops any timeout left from an earlier restart, so it cannot fire early.
            mHandler.removeCallbacks(mReadyTimeout);
            // Only a restart with a splash waits. Readiness then comes from
            // onSplashScreenTimerDone or the timeout, whichever is first. The mWaitingForReady
            // check makes the later one do nothing.
            if (mSplash == null || state != AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                psdkReady();
            } else {
                // Seconds to milliseconds, for example 8 becomes 8000.
                mHandler.postDelayed(mReadyTimeout, mPsdkReadyTimeout * 1000);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        mPausedAt = SystemClock.elapsedRealtime();
        // Set before the services hear the pause, so delegate calls they make from onPaused are
        // held until the next resume.
        mDelegateSyncMgr.onPaused();
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onPaused();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onStop();
        }
    }

    private void psdkReady() {
        // Makes repeated calls, from the timeout and the splash, harmless.
        if (!mWaitingForReady) {
            return;
        }
        mWaitingForReady = false;
        mHandler.removeCallbacks(mReadyTimeout);
        Log.d(TAG, "psdk is ready");
        for (AppLifeCycleDelegate delegate : mDelegates) {
            delegate.onPsdkReady();
        }
        mDelegateSyncMgr.onPsdkReady();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The game's activity is gone: the next start builds the SDK anew for the new activity.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        // Unregisters so this instance stops hearing the application's activities.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        ServiceManager.instance().onDestroy();
    }
}
