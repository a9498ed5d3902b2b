package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.example.ExampleHostActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host under Robolectric against the local back end, which serves a fresh copy
 * of src/test/resources/backend on the port the example's psdk.json names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    public static final int BACKEND_PORT = 18473;
    protected static final String CONFIGURATION_PATH = "/remote-config/v4/google/com.privotec.publishingsdk";

    @Rule
    public TemporaryFolder mTemporaryFolder = new TemporaryFolder();

    protected File mBackendData;
    protected LocalBackend mBackend;
    protected ActivityController<ExampleHostActivity> mController;
    protected ExampleHostActivity mGame;

    @Before
    public void startBackend() throws IOException {
        ServiceManager.mServiceManager = null;
        mBackendData = mTemporaryFolder.newFolder("backend");
        Path from = new File("src/test/resources/backend").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = mBackendData.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        mBackend = LocalBackend.start(mBackendData, BACKEND_PORT);
    }

    @After
    public void stopBackend() {
        mBackend.stop();
        ServiceManager.mServiceManager = null;
    }

    /** The game's activity is created and resumed: the SDK starts and the first resume is an app start. */
    protected ExampleHostActivity startGame() {
        mController = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        mGame = mController.get();
        return mGame;
    }

    /** The game is closed and started again in the same app data. */
    protected ExampleHostActivity relaunchGame() {
        mController.pause().stop().destroy();
        ServiceManager.mServiceManager = null;
        return startGame();
    }

    /** Runs the main thread until the condition holds, for at most ten seconds of real time. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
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

    /** What the TT analytics agent has handed to the (stand-in) Kinesis recorder so far. */
    protected String analyticsRecords() {
        StringBuilder records = new StringBuilder();
        File[] files = new File(mGame.getCacheDir(), "ttpsdk/kinesis").listFiles();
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

    protected boolean heard(String what) {
        return mGame.mHeard.contains(what);
    }
}
