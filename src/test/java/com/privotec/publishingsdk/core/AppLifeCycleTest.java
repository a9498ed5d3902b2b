package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privotec.publishingsdk.example.ExampleHostActivity;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppLifeCycleTest extends HostTest {

    private final List<AppLifeCycleResumeState> mResumes = new ArrayList<>();
    private final List<Long> mReadyAt = new ArrayList<>();
    private long mResumedAt;

    /**
     * The first resume is an app start; a short pause is a plain resume, one of more than
     * sessionTime (300 s) a new session and one of more than restartTime (3600 s) an app start. The
     * game and the services hear ready once after each start or session: after the splash timer,
     * at once without a splash, or on the psdkReadyTimeout (8 s). A call made while paused waits.
     */
    @Test
    public void resumesAreClassifiedCountedAndFollowedByReady() {
        // The static manager is cleared, so this activity builds a fresh one.
        ServiceManager.mServiceManager = null;
        mController = Robolectric.buildActivity(ExampleHostActivity.class).create();
        mGame = mController.get();
        AppLifeCycleMgr lifeCycle = mGame.mServiceManager.getAppLifeCycleMgr();
        // Registered before the first resume, so it hears the app start.
        lifeCycle.register(new AppLifeCycleDelegate() {
            @Override
            public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
                mResumes.add(resumeState);
            }

            @Override
            public void onPsdkReady() {
                mReadyAt.add(SystemClock.uptimeMillis() - mResumedAt);
            }
        });
        // Ready delays are measured from each resume.
        mResumedAt = SystemClock.uptimeMillis();
        mController.start().postCreate(null).resume().visible();
        assertEquals(List.of(AppLifeCycleResumeState.ALCRS_RESTART_APP), mResumes);
        assertEquals(1, lifeCycle.getSessionNumber());
        waitFor("ready after the splash timer", () -> heard("onPsdkReady"));
        // Under 8000 ms shows the splash timer fired ready, not the psdkReadyTimeout.
        assertTrue("the splash timer runs on real time, not on the timeout", mReadyAt.get(0) < 8000);
        mGame.appIsReady();

        // 10 s is under the 300 s sessionTime, so this is a plain resume.
        resumeAfter(10);
        idleFor(20);
        assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, mResumes.get(1));
        assertEquals(1, lifeCycle.getSessionNumber());
        // The 10 s paused don't count; the 20 s of running clock after the resume do.
        assertAbout(20000, mGame.mServiceManager.getPsdkTimeManager().getTotalSessionTime());

        mController.pause();
        LocationMgrDelegate delegateSync = (LocationMgrDelegate) mGame.mServiceManager.getDelegateSync();
        // Called while paused, both are queued; the levelUp call is then taken out of the queue.
        delegateSync.onClosed("sessionStart", 0);
        delegateSync.onClosed("levelUp", 0);
        ((DelegateSyncMgr) mGame.mServiceManager.getDelegateSync()).removeMethodCall("LocationMgrDelegate", "onClosed", "levelUp");
        // 301 s is over the 300 s sessionTime, so the resume starts a new session.
        idleFor(301);
        assertFalse("held while paused", heard("onClosed sessionStart"));
        mResumedAt = SystemClock.uptimeMillis();
        mController.resume();
        assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, mResumes.get(2));
        assertEquals(2, lifeCycle.getSessionNumber());
        // A new session resets session time to 0, while game time keeps the earlier 20 s.
        assertAbout(0, mGame.mServiceManager.getPsdkTimeManager().getTotalSessionTime());
        assertAbout(20000, mGame.mServiceManager.getPsdkTimeManager().getTotalGameTime());
        waitFor("the held call after the resume", () -> heard("onClosed sessionStart"));
        assertFalse("a removed call is dropped", heard("onClosed levelUp"));
        assertTrue("no splash on a new session: ready at once", mReadyAt.size() == 2 && mReadyAt.get(1) < 1000);

        // 3601 s is over the 3600 s restartTime, so this counts as an app start with a splash.
        resumeAfter(3601);
        assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, mResumes.get(3));
        assertEquals(3, lifeCycle.getSessionNumber());
        // Still two: ready does not come at once after an app start.
        assertEquals(2, mReadyAt.size());
        // 8 s is the psdkReadyTimeout, which fires ready.
        idleFor(8);
        assertTrue("ready on the timeout", mReadyAt.size() == 3 && mReadyAt.get(2) >= 8000);
        mGame.appIsReady();
        ViewGroup content = mGame.findViewById(android.R.id.content);
        // The splash is an ImageView on top of the content; this waits until it is removed.
        waitFor("the splash timer and the splash gone", () -> !(content.getChildAt(content.getChildCount() - 1) instanceof ImageView));
        // Three starts or sessions give three readies; the plain resume adds none.
        assertEquals("ready once per such resume", 3, Collections.frequency(mGame.mHeard, "onPsdkReady"));
    }

    /** The game's activity destroyed and made again in the same process: the SDK follows the new one. */
    @Test
    public void aNewActivityOfTheGameStartsTheSdkAgain() {
        ServiceManager first = startGame().mServiceManager;
        waitFor("the first fetch and the splash timer", () -> requestsTo(CONFIGURATION_PATH).size() == 1 && heard("onPsdkReady"));
        ExampleHostActivity second = relaunchGame();
        // A new activity gets a new manager, which counts as session 2 and fetches again.
        assertNotSame(first, second.mServiceManager);
        assertSame(second, second.mServiceManager.getAppLifeCycleMgr().getActivity());
        assertEquals(2, second.mServiceManager.getAppLifeCycleMgr().getSessionNumber());
        waitFor("the second fetch", () -> requestsTo(CONFIGURATION_PATH).size() == 2);
    }

    /** Log lines go to a file in the cache folder, which the logger collects on pause. */
    @Test
    public void theLoggerCollectsItsFileOnPause() {
        startGame();
        File logFile = new File(mGame.getCacheDir(), "ttpsdk/PSDK.log");
        mGame.mServiceManager.getLogger().log("test", "a line", 0);
        waitFor("the line in the file", logFile::exists);
        mController.pause();
        // Collecting on pause removes the file from the cache.
        assertFalse(logFile.exists());
    }

    /** Foreground time counts while the main clock runs; resuming moves it a few milliseconds. */
    private static void assertAbout(long expected, long actual) {
        // Allows [expected, expected + 1000) ms to cover the few milliseconds a resume adds.
        assertTrue("expected about " + expected + " but was " + actual, actual >= expected && actual < expected + 1000);
    }

    private void resumeAfter(long seconds) {
        mController.pause();
        idleFor(seconds);
        // Stamped before resume, so the ready delay includes everything the resume triggers.
        mResumedAt = SystemClock.uptimeMillis();
        mController.resume();
    }
}
