package com.privotec.publishingsdk.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends HostTest {
    // the plain colours of the placeholder images in the example's assets
    private static final int LOGO = 0xFF1E5AC8;
    private static final int STUDIO = 0xFFE68C14;
    private static final int DEFAULT = 0xFF3C3C3C;
    private static final int UNITY = 0xFF2AA050;

    /**
     * The example's psdk.json names splash_logo.png and splash_studio.png, one second each. They
     * cover the game from the first resume; once their time is up the SDK is ready, but the splash
     * stays until the game says appIsReady.
     */
    @Test
    public void theImagesCoverTheGameUntilTheirTimeIsUpAndTheGameIsReady() throws Exception {
        startGame();
        assertEquals(LOGO, splashColour(mGame));
        assertTrue(heard("onSplashAdded"));
        assertFalse(heard("onPsdkReady"));

        waitFor("the second image", () -> splashColour(mGame) == STUDIO);
        waitFor("the images' time", () -> heard("onPsdkReady"));
        // The sleep and an empty wait let delayed main-thread work run, so a splash removed on
        // onPsdkReady would show here.
        Thread.sleep(300);
        waitFor("the main thread idle", () -> true);
        assertEquals("the splash waits for the game", STUDIO, splashColour(mGame));
        assertFalse(heard("onSplashRemoved"));

        mGame.appIsReady();
        waitFor("the splash removed", () -> splashColour(mGame) == 0);
        assertTrue(heard("onSplashRemoved"));
        // Each callback fires once, not again when the splash goes.
        assertEquals(1, Collections.frequency(mGame.mHeard, "onSplashAdded"));
        assertEquals(1, Collections.frequency(mGame.mHeard, "onPsdkReady"));
    }

    /** A splash section without any image path falls back to Default.png on the next app start. */
    @Test
    public void noValidImageFallsBackToDefaultPng() throws Exception {
        startGame();
        mGame.appIsReady();
        waitFor("the example's splash removed", () -> heard("onSplashRemoved"));
        // An image entry with a mintime but no imagepath.
        JSONObject config = new JSONObject("{\"included\": true, \"images\": [{\"mintime\": 2}]}");
        // The next app start uses the section passed here, as the assertion below shows.
        new SplashImpl(mGame, mGame.mServiceManager.getAppLifeCycleMgr(), "portrait", config, false, null);

        mController.pause();
        // One more than 3600, so the resume counts as a new app start.
        idleFor(3601);
        mController.resume();
        waitFor("the splashes of the new app start", () -> splashColour(mGame) != 0);
        assertEquals(DEFAULT, splashColour(mGame));
    }

    /**
     * An entry whose image or video is not in the assets, or whose kind is unknown, is passed
     * over: the next image shows and the splash goes once the images are done and the game is ready.
     */
    @Test
    public void anImageThatCantBeReadIsPassedOver() throws Exception {
        JSONObject psdk = examplePsdkJson();
        psdk.getJSONObject("splash").put("images", new JSONArray()
                .put(new JSONObject().put("imagepath", "splash_logo.png").put("mintime", 1))
                .put(new JSONObject().put("imagepath", "missing.png").put("mintime", 1))
                .put(new JSONObject().put("imagepath", "missing.mp4").put("mintime", 1))
                .put(new JSONObject().put("imagepath", "splash.gif").put("mintime", 1))
                .put(new JSONObject().put("imagepath", "splash_studio.png").put("mintime", 2)));
        // A plain Activity started through unityStart, so the game and the heard list are not
        // mGame's.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager manager = unityStart(game, psdk.toString());
        waitFor("the first image", () -> splashColour(game) == LOGO);
        // The game becomes ready while images remain, so the splash must still step through to the
        // last image.
        Thread.sleep(500);
        manager.getAppLifeCycleMgr().appIsReady();
        waitFor("the image after the missing one", () -> splashColour(game) == STUDIO);
        waitFor("the splash removed", () -> splashColour(game) == 0 && mUnityHeard.contains("onSplashRemoved"));
        // Passing over several bad entries still removes the splash exactly once.
        assertEquals(1, Collections.frequency(mUnityHeard, "onSplashRemoved"));
    }

    /** A Unity game whose splash opens with a video covers the game with its own splash image, unturned. */
    @Test
    public void aUnitySplashBeforeAVideoShowsAsItIs() throws Exception {
        JSONObject psdk = examplePsdkJson();
        psdk.getJSONObject("global").put("gameEngine", "unity");
        psdk.getJSONObject("splash").put("images", new JSONArray().put(new JSONObject().put("imagepath", "intro.mp4")));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        unityStart(game, psdk.toString());
        waitFor("the Unity splash image", () -> splashColour(game) == UNITY);
    }

    /** The colour at the centre of the splash image on top of the content view, 0 without one. */
    private static int splashColour(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is the one drawn on top.
        View top = content.getChildAt(content.getChildCount() - 1);
        if (!(top instanceof ImageView)) {
            return 0;
        }
        // The placeholders are plain colours, so any inner pixel gives the colour; (32, 32) needs
        // a bitmap at least 33 pixels wide and high.
        return ((BitmapDrawable) ((ImageView) top).getDrawable()).getBitmap().getPixel(32, 32);
    }
}
