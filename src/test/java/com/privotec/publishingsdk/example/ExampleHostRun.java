/*
 * Runs the example game once, end to end against the local back end, and prints each step instead
 * of asserting. It lists the service classes start built, marks the game ready, logs an event and
 * a purchase and shows a banner. It then waits for a rewarded ad and the sessionStart location,
 * shows both, and prints every request the back end received. Unlike HostTest it serves
 * src/test/resources/backend directly rather than a copy, and it stops the back end in finally
 * even when a wait times out.
 */
package com.privotec.publishingsdk.example;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;

import backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example host as a game would, against the local back end, and prints what the SDK
 * does. Run it with `mvn -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        LocalBackend backend = LocalBackend.start(new File("src/test/resources/backend"), HostTest.BACKEND_PORT);
        try {
            ExampleHostActivity game = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
            ServiceManager sdk = game.mServiceManager;
            System.out.println("[example] services created: configuration fetcher " + name(sdk.getConfigurationFetcher())
                    + ", analytics " + name(sdk.getAnalytics()) + ", banners " + name(sdk.getBanners())
                    + ", location manager " + name(sdk.getLocationMgr()) + ", promotion page " + name(sdk.getPromotionPage())
                    + ", rewarded ads " + name(sdk.getRewardedAdsService()) + ", AppsFlyer " + name(sdk.getAppsFlyer()));

            game.appIsReady();
            // waitFor idles the main looper until both signals are heard and fails the run after
            // ten seconds of real time.
            HostTest.waitFor("the SDK ready and the splash gone", () -> game.mHeard.contains("onPsdkReady") && game.mHeard.contains("onSplashRemoved"));
            sdk.getAnalytics().logEvent(2L, "levelStarted", null, false);
            sdk.getAnalytics().reportPurchase("4.99", "USD", "coins");

            System.out.println("[example] banners.show() = " + sdk.getBanners().show());
            HostTest.waitFor("a rewarded ad and sessionStart", () -> sdk.getRewardedAdsService().isAdReady() && sdk.getLocationMgr().isLocationReady("sessionStart") > 0);
            System.out.println("[example] rewarded ad ready, showAd() = " + sdk.getRewardedAdsService().showAd());
            // The location is shown only once the rewarded ad has closed, so the two are not on
            // screen together.
            HostTest.waitFor("adDidClose", () -> game.mHeard.contains("adDidClose"));
            System.out.println("[example] location sessionStart ready, show() = " + sdk.getLocationMgr().show("sessionStart")
                    + ", its page is over the game: " + sdk.getLocationMgr().isViewVisible());
            for (LocalBackend.Request request : backend.requests()) {
                System.out.println("[example] back end got " + request.method() + " " + request.path());
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * Prints - for a service the configuration did not create, so a null getter result does not
     * throw here.
     */
    private static String name(Object service) {
        return service == null ? "-" : service.getClass().getSimpleName();
    }
}
