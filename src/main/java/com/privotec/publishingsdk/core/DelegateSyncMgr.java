/*
 * Every delegate method funnels into call. call wraps the target, interface and arguments in a
 * MethodCall, then runs it at once on the main thread, posts it to the main thread, or holds it
 * while the app is in the background. AppLifeCycleMgr drives the background flag. It calls
 * onPaused before the services' own onPaused, so calls those services make while pausing are held.
 * It calls onResume before psdkReady, so that resume never holds onPsdkReady. Held calls are
 * replayed in the order they were made.
 */
package com.privotec.publishingsdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stands between the services and the game's delegates: each call is handed on to the game's
 * delegate on the main thread, and calls made while the app is in the background are held until
 * the next resume.
 */
public class DelegateSyncMgr implements InternalService, StartupDelegate, BannersDelegate, RewardedAdsDelegate,
        SocialGameDelegate, LocationMgrDelegate, DynamicAppExpansionDelegate {
    private static final String TAG = DelegateSyncMgr.class.getSimpleName();

    /**
     * Runs the delegate's method by name through reflection. The first public method of the
     * interface with that name is used, so of overloads sharing a name only one is tried. If no
     * method matches, the call is dropped without a log.
     */
    private class MethodCall implements Runnable {
        final Object mDelegate;
        final Class<?> mInterface;
        final String mMethodName;
        final Object[] mArgs;

        MethodCall(Object delegate, Class<?> delegateInterface, String methodName, Object[] args) {
            mDelegate = delegate;
            mInterface = delegateInterface;
            mMethodName = methodName;
            mArgs = args;
        }

        @Override
        public void run() {
            for (Method method : mInterface.getMethods()) {
                if (method.getName().equals(mMethodName)) {
                    try {
                        // Primitive arguments travel boxed, for example onLocationLoaded's long
                        // attributes as a Long, and invoke unboxes them to match the method.
                        method.invoke(mDelegate, mArgs);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // An exception thrown by the game's delegate arrives wrapped, so its cause
                        // is logged and not rethrown.
                        Log.e(TAG, "failed to call " + mInterface.getSimpleName() + "." + mMethodName + " - " + e.getCause());
                    }
                    return;
                }
            }
        }
    }

    private final StartupDelegate mStartupDelegate;
    private final BannersDelegate mBannersDelegate;
    private final RewardedAdsDelegate mRewardedAdsDelegate;
    private final LocationMgrDelegate mLocationMgrDelegate;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Calls made while in the background, in call order; read and changed only under the instance
     * lock.
     */
    private final List<MethodCall> mHeldCalls = new ArrayList<>();
    /**
     * Set by onPaused and cleared by onResume; while it is true, every call is held.
     */
    private boolean mInBackground = false;

    public DelegateSyncMgr(PublishingSDKAppInfo appInfo, StartupDelegate startupDelegate, BannersDelegate bannersDelegate,
                           WebViewDelegate webViewDelegate, RewardedAdsDelegate rewardedAdsDelegate, SocialGameDelegate socialGameDelegate,
                           LocationMgrDelegate locationMgrDelegate, DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {
        mStartupDelegate = startupDelegate;
        mBannersDelegate = bannersDelegate;
        mRewardedAdsDelegate = rewardedAdsDelegate;
        mLocationMgrDelegate = locationMgrDelegate;
    }

    /**
     * Drops a held call of the interface's method whose first argument equals the given one.
     */
    public synchronized void removeMethodCall(String interfaceName, String methodName, Object firstArg) {
        for (Iterator<MethodCall> it = mHeldCalls.iterator(); it.hasNext(); ) {
            MethodCall call = it.next();
            // A held call that has no arguments matches only a null firstArg.
            Object callFirstArg = call.mArgs.length > 0 ? call.mArgs[0] : null;
            // Interfaces are matched by simple name. For example,
            // removeMethodCall("LocationMgrDelegate", "onLocationLoaded", "menu") drops every held
            // onLocationLoaded for location "menu". Calls already posted to the handler are out of
            // reach.
            if (call.mInterface.getSimpleName().equals(interfaceName) && call.mMethodName.equals(methodName)
                    && (firstArg == null ? callFirstArg == null : firstArg.equals(callFirstArg))) {
                it.remove();
            }
        }
    }

    synchronized void onPaused() {
        mInBackground = true;
    }

    synchronized void onResume() {
        mInBackground = false;
        // Held calls are posted rather than run, so they reach the game after the current resume
        // handling returns, still in their original order.
        for (MethodCall call : mHeldCalls) {
            mHandler.post(call);
        }
        mHeldCalls.clear();
    }

    private synchronized void call(Object delegate, Class<?> delegateInterface, String methodName, Object... args) {
        // When the game has no delegate for this interface, the call is dropped, not held.
        if (delegate == null) {
            return;
        }
        MethodCall call = new MethodCall(delegate, delegateInterface, methodName, args);
        if (mInBackground) {
            Log.d(TAG, "holding " + delegateInterface.getSimpleName() + "." + methodName + " until the app resumes");
            mHeldCalls.add(call);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mHandler.post(call);
        }
    }

    // StartupDelegate
    @Override
    public void onPsdkReady() {
        // Reached from AppLifeCycleMgr.psdkReady after every registered service has heard
        // onPsdkReady.
        call(mStartupDelegate, StartupDelegate.class, "onPsdkReady");
    }

    // BannersDelegate
    @Override
    public void onBannerConfigurationUpdate() {
        call(mBannersDelegate, BannersDelegate.class, "onBannerConfigurationUpdate");
    }

    @Override
    public void onBannerHidden() {
        call(mBannersDelegate, BannersDelegate.class, "onBannerHidden");
    }

    @Override
    public void onBannerShown() {
        call(mBannersDelegate, BannersDelegate.class, "onBannerShown");
    }

    @Override
    public void onBannerFailed() {
        call(mBannersDelegate, BannersDelegate.class, "onBannerFailed");
    }

    // RewardedAdsDelegate
    @Override
    public void adIsReady() {
        call(mRewardedAdsDelegate, RewardedAdsDelegate.class, "adIsReady");
    }

    @Override
    public void adIsNotReady() {
        call(mRewardedAdsDelegate, RewardedAdsDelegate.class, "adIsNotReady");
    }

    @Override
    public void adWillShow() {
        call(mRewardedAdsDelegate, RewardedAdsDelegate.class, "adWillShow");
    }

    @Override
    public void adDidClose() {
        call(mRewardedAdsDelegate, RewardedAdsDelegate.class, "adDidClose");
    }

    @Override
    public void adShouldReward() {
        call(mRewardedAdsDelegate, RewardedAdsDelegate.class, "adShouldReward");
    }

    @Override
    public void adShouldNotReward() {
        call(mRewardedAdsDelegate, RewardedAdsDelegate.class, "adShouldNotReward");
    }

    // LocationMgrDelegate
    @Override
    public void onLocationLoaded(String location, long attributes) {
        call(mLocationMgrDelegate, LocationMgrDelegate.class, "onLocationLoaded", location, attributes);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error) {
        call(mLocationMgrDelegate, LocationMgrDelegate.class, "onLocationFailed", location, error);
    }

    @Override
    public void onShown(String location, long attributes) {
        call(mLocationMgrDelegate, LocationMgrDelegate.class, "onShown", location, attributes);
    }

    @Override
    public void onShowFailed(String location, long attributes) {
        call(mLocationMgrDelegate, LocationMgrDelegate.class, "onShowFailed", location, attributes);
    }

    @Override
    public void onClosed(String location, long attributes) {
        // As in every location callback, the location string comes first, and that first argument
        // is what removeMethodCall matches on.
        call(mLocationMgrDelegate, LocationMgrDelegate.class, "onClosed", location, attributes);
    }
}
