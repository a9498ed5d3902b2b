package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.example.ExampleHostActivity;
import com.privotec.publishingsdk.services.SplashDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.LocalBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host under Robolectric against the local back end, which serves a fresh copy
 * of src/test/resources/backend on the port the example's psdk.json names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Must match the port that the example's psdk.json names.
     */
    public static final int BACKEND_PORT = 18473;
    protected static final String CONFIGURATION_PATH = "/remote-config/v4/google/com.privotec.publishingsdk";

    @Rule
    public TemporaryFolder mTemporaryFolder = new TemporaryFolder();

    protected File mBackendData;
    protected LocalBackend mBackend;
    protected ActivityController<ExampleHostActivity> mController;
    protected ExampleHostActivity mGame;
    /**
     * Filled from the game's thread and from SDK callbacks, and read on the test thread.
     */
    protected final List<String> mUnityHeard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Threads that existed before the test's SDK did, including the back end's own, so stopBackend
     * waits only for the newer ones.
     */
    private Set<Thread> mThreadsBefore;

    @Before
    public void startBackend() throws IOException {
        // A fresh copy per test, so whatever one test's back end changes never reaches the next
        // test.
        mBackendData = mTemporaryFolder.newFolder("backend");
        Path from = new File("src/test/resources/backend").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk gives each directory before its contents, so the target folder exists
                // before a file is copied into it.
                Path to = mBackendData.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        mBackend = LocalBackend.start(mBackendData, BACKEND_PORT);
        // Taken after the back end has started, so its threads count as already there.
        mThreadsBefore = Thread.getAllStackTraces().keySet();
    }

    /**
     * What the game still has under way (a fetch, and the fetch that it starts) ends against the
     * stopped back end, not in the next test's: its threads run until they wait or end. Its SDK
     * stays the current one until the next start, for what its timers still post.
     */
    @After
    public void stopBackend() throws InterruptedException {
        mBackend.stop();
        // For up to ten seconds, the main looper keeps running, so a thread waiting on posted
        // main-thread work can finish.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                !mThreadsBefore.contains(thread) && thread.getState() == Thread.State.RUNNABLE)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The game's activity is created and resumed: the SDK starts and the first resume is an app start. */
    protected ExampleHostActivity startGame() {
        // Each start begins with no current SDK instance.
        ServiceManager.mServiceManager = null;
        // setup() creates, starts and resumes the activity, and that resume is the app start.
        mController = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        mGame = mController.get();
        return mGame;
    }

    /** The game is closed and started again in the same process and app data. */
    protected ExampleHostActivity relaunchGame() {
        // The old activity goes through its whole shutdown; the process, app data and cache stay.
        mController.pause().stop().destroy();
        return startGame();
    }

    /** The example's psdk.json, for a test to change before it starts the SDK with it. */
    protected static JSONObject examplePsdkJson() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("psdk.json")) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * A Unity game: its scripts start the SDK from their own thread, on an activity long resumed.
     * The ready and splash signals that it hears go to mUnityHeard.
     */
    protected ServiceManager unityStart(Activity activity, String configuration) {
        ServiceManager.setSplashDelegate(new SplashDelegate() {
            @Override
            public void onSplashAdded() { mUnityHeard.add("onSplashAdded"); }

            @Override
            public void onSplashRemoved() { mUnityHeard.add("onSplashRemoved"); }
        });
        // Carries unityStart's result out of the game thread.
        AtomicReference<ServiceManager> result = new AtomicReference<>();
        Thread gameThread = new Thread(() -> {
            // Cleared on the game thread itself, just before the call.
            ServiceManager.mServiceManager = null;
            result.set(ServiceManager.unityStart(configuration, activity, "en", () -> mUnityHeard.add("onPsdkReady")));
        });
        gameThread.start();
        // waitFor keeps the main looper running while the game thread waits. Joining here would
        // hold the main thread, which unityStart may need.
        waitFor("unityStart to return", () -> !gameThread.isAlive());
        return result.get();
    }

    /** Runs the main thread until the condition holds, for at most ten seconds of real time. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted main-thread work runs before each check, so the condition sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition, so a condition that holds on the last try still
            // passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main thread's clock run on, so delayed work becomes due. */
    protected static void idleFor(long seconds) {
        // Advances the looper's clock instead of waiting in real time, so delayed posts become due
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The first WebView in the view's tree, or null. */
    protected static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A page loaded from a file runs its script, but reads no other file and no other origin. */
    protected static void assertReadsNoOtherFiles(WebView webView) {
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /** What the TT analytics agent has handed to the (stand-in) Kinesis recorder so far. */
    protected String analyticsRecords() {
        StringBuilder records = new StringBuilder();
        File[] files = new File(mGame.getCacheDir(), "ttpsdk/kinesis").listFiles();
        // listFiles gives null while the kinesis folder does not exist yet, and that means no
        // records.
        for (File file : files == null ? new File[0] : files) {
            try {
                records.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            } catch (NoSuchFileException e) {
                // the recorder submitted this pending file while it was listed; the next look finds its records
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return records.toString();
    }

    /** The requests the back end got for the path, oldest first. */
    protected List<LocalBackend.Request> requestsTo(String path) {
        return mBackend.requests().stream().filter(request -> request.path().equals(path)).collect(Collectors.toList());
    }

    /**
     * Only what the game's activity heard, not mUnityHeard.
     */
    protected boolean heard(String what) {
        return mGame.mHeard.contains(what);
    }
}
