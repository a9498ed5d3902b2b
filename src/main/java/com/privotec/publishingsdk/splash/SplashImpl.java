/*
 * Shows a queue of splash images and videos over the activity's content view, and removes them
 * once the queue has run out and the app has reported that it is ready. The queue comes from a
 * JSON "images" list. showSplash steps through it, timing png entries with a Timer and chaining
 * mp4 entries through the MediaPlayer completion callback, while handlers bring timer and worker
 * threads back to the thread that built the object. show starts a cycle and a background thread
 * that waits on this object's monitor for appIsReady, then on mSplashIsDoneSync for the end of the
 * queue, before it posts the removal. Life cycle callbacks pause and resume video, restart the
 * cycle when the app restarts, and remember readiness across a pause so that an interrupted cycle
 * can still close.
 */
package com.privotec.publishingsdk.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the life cycle manager on construction, but shows nothing until show runs
 * through mShowHandler, which onResume sends on an app restart. The three Handlers are created
 * without a Looper argument, so they run on the looper of the thread that constructed this object,
 * and every message they receive lands there.
 */
@SuppressLint("HandlerLeak")
public class SplashImpl extends AppLifeCycleDelegate implements Splash {

    private static final String TAG = SplashImpl.class.getSimpleName();

    private final SplashDelegate mSplashDelegate;
    /**
     * Monitor that the waiting thread in show blocks on until showSplash reports that the last
     * queue entry has been passed.
     */
    private final Object mSplashIsDoneSync = new Object();

    /**
     * Set inside appIsReady under the monitor of this, and cleared by onPaused, so each new cycle
     * after a pause needs a fresh appIsReady.
     */
    private boolean mAppIsReady;
    /**
     * Becomes true when showSplash runs past the end of the queue, so a waiting thread that
     * arrives later skips its wait. The removal handler clears it for the next cycle.
     */
    private boolean mSplashIsDone;

    private final Activity mActivity;
    private final Timer mTimer;
    private final AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Keeps the fact that the app was ready when it went to the background while a splash was on
     * screen, so showSplash can still wake the waiting thread after onPaused has cleared
     * mAppIsReady.
     */
    private boolean mAppIsReadyStateWhenGoingToBackground;

    /**
     * Each pair holds a path and a minimum display time in milliseconds. It stays null if no
     * configuration was given.
     */
    private List<Pair<String, Long>> mSplashScreens;
    /**
     * Index of the next entry to take. showSplash raises it before the entry is shown.
     */
    private int mCurrentDisplayImageIndex;

    /**
     * One ImageView is reused for every image in a cycle. It is created on first use and set back
     * to null by removeSplash.
     */
    @Nullable
    private ImageView mSplashView;
    /**
     * The activity's android.R.id.content frame, which receives the image view and the video
     * surface.
     */
    private final ViewGroup mLayout;
    @Nullable
    private MediaPlayer mMediaPlayer;
    @Nullable
    private SurfaceView mSurfaceView;
    /**
     * Keeps onSplashAdded to one call per cycle. removeSplash resets it when it fires
     * onSplashRemoved.
     */
    private boolean mSplashAddedDelegateCalled;
    @Nullable
    private Thread mMediaPlayerThread;
    /**
     * Keeps the completion callback from advancing the queue twice for the same video.
     */
    private boolean mVideoCompleted;
    @Nullable
    private AssetFileDescriptor mVideoFileDescriptor;
    private final boolean mIsUnityGameEngine;
    /**
     * With the Unity engine, a second show call only reports the splash as finished, so the splash
     * runs once per instance.
     */
    private boolean mSplashAlreadyShownInGame;
    @Nullable
    private String mAfterVideoSplashImagePath;

    /**
     * Advances the queue by one entry. Timer tasks and the video worker thread post here so the
     * next entry is shown on the handler's thread, not on theirs.
     */
    @SuppressLint("HandlerLeak")
    public final Handler mShowSplashHandler = new Handler() {
        public void handleMessage(Message msg) {

            Log.d(TAG, "mShowSplashHandler splash");

            showSplash();
        }
    };

    /**
     * Starts a whole show cycle. onResume sends it when the app restarts.
     */
    @SuppressLint("HandlerLeak")
    public final Handler mShowHandler = new Handler() {
        public void handleMessage(Message msg) {

            Log.d(TAG, "mShowHandler splash ");

            show();
        }
    };

    /**
     * Posted by the waiting thread in show once the app is ready and the queue is done. It tears
     * down the views and then resets both flags, so the next cycle has to wait for both conditions
     * again.
     */
    @SuppressLint("HandlerLeak")
    public final Handler mRemoveSplashHandler = new Handler() {
        public void handleMessage(Message msg) {

            Log.d(TAG, "mRemoveSplashHandler splash ");

            removeSplash();
            mAppLifeCycleMgr.onSplashScreenDone();
            mSplashIsDone = false;
            mAppIsReadyStateWhenGoingToBackground = false;
        }
    };

    /**
     * The gameLoaded analytics event goes out only on the first removeSplash of this instance.
     */
    private boolean sendGameLoadedEvent = true;

    public SplashImpl(@NonNull Activity activity,
                      @NonNull AppLifeCycleMgr appLifeCycleMgr,
                      @Nullable String orientation,
                      @Nullable JSONObject splashJsonConfig,
                      @NonNull Boolean isUnityGameEngine,
                      @Nullable SplashDelegate delegate)
    {
        mSplashDelegate = delegate;
        mAppIsReady = false;
        mSplashIsDone = false;

        mActivity = activity;
        mTimer = new Timer();

        // The lookup must succeed for views to be added, so the activity needs a window and a
        // content view when this runs.
        mLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        mAppLifeCycleMgr = appLifeCycleMgr;
        // register to life cycle updates
        mAppLifeCycleMgr.register(this);
        mAppIsReadyStateWhenGoingToBackground = false;

        mMediaPlayer = null;
        mSurfaceView = null;

        mSplashAddedDelegateCalled = false;
        mMediaPlayerThread = null;

        mIsUnityGameEngine = isUnityGameEngine;
        mSplashAlreadyShownInGame = false;
        mAfterVideoSplashImagePath = null;

        // The queue is built once here. With a null configuration it stays null, and show then
        // logs an error and does nothing.
        readConfig(splashJsonConfig);

        Log.d(TAG, "PSDK FULL VERSION 4.10.0.0.11");
    }

    /**
     * Builds the queue from the "images" array. Each object with an "imagepath" string becomes one
     * entry. Its optional "mintime" is read in seconds and stored as milliseconds, so a mintime of
     * 3 gives 3000. If "mintime" fails to parse after the path was read, the entry is still added,
     * with the default of 1000 ms. Objects without "imagepath", or whose path can't be read, are
     * skipped. When nothing valid remains, "Default.png" for 1000 ms is used instead.
     */
    private void readConfig(@Nullable JSONObject splashJSONConfig) {

        // The mSplashScreens check keeps a second call from rebuilding or duplicating the list.
        if (splashJSONConfig != null && mSplashScreens == null) {

            mSplashScreens = new ArrayList<>();

            ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(splashJSONConfig, null, null);
            JSONArray imgArray = helper.getJSONArray("images");

            if (imgArray != null) {
                for (int i = 0; i < imgArray.length(); i++) {
                    try {
                        JSONObject imgInfo = imgArray.getJSONObject(i);

                        if (imgInfo != null && imgInfo.has("imagepath")) {

                            String imagePath = null;

                            // default min time in secs
                            long minTime = 1;

                            try {
                                imagePath = imgInfo.getString("imagepath");
                                if (imgInfo.has("mintime")) {
                                    minTime = imgInfo.getLong("mintime");
                                }
                            }
                            catch (JSONException ex) {
                                Log.e(TAG, "failed to parse splash json image info - " + ex.toString());
                            }

                            // add splash screen just in case we have an actual path
                            if (imagePath != null) {
                                mSplashScreens.add(new Pair<>(imagePath, minTime * 1000));
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                    }
                }
            }

            // if no valid splash screens were found
            if (mSplashScreens.isEmpty()) {

                // add default splash
                mSplashScreens.add(new Pair<>("Default.png", (long) 1000));
            }
        }
    }

    /**
     * Resets the queue and starts it, then hands the wait for the end of the cycle to a background
     * thread, so the caller's thread is never blocked. With Unity, only the first call shows
     * anything. Later calls report timer done and splash done to the manager at once, and no
     * waiting thread starts.
     */
    private void show() {

        if (mSplashScreens == null) {
            Log.e(TAG, "ERROR Splash no images, wrong configuration  !");
        }
        else {

            if (mIsUnityGameEngine) {
                if (mSplashAlreadyShownInGame) {
                    mAppLifeCycleMgr.onSplashScreenTimerDone();
                    mAppLifeCycleMgr.onSplashScreenDone();
                    return;
                }
                else{
                    mSplashAlreadyShownInGame = true;
                }
            }

            // Must be reset before showFirstSplashImageIfNeeded, which checks the index, and
            // before showSplash takes the first entry.
            mCurrentDisplayImageIndex = 0;

            showFirstSplashImageIfNeeded();

            // init splash queue
            showSplash();

            // Put a thread to wait for another thread to finish (appReady gets notified),
            // before executing the next part
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized(SplashImpl.this) {
                            if (!mAppIsReady) {
                                SplashImpl.this.wait();
                            }
                        }

                        Log.d(TAG, "waiting for splashes!");

                        // showSplash notifies this monitor only if the app is ready at that
                        // moment. If the queue ended earlier, mSplashIsDone is already true here
                        // and no wait happens.
                        synchronized(mSplashIsDoneSync) {
                            if (!mSplashIsDone) {
                                mSplashIsDoneSync.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged. The thread falls through and still posts
                        // the removal.
                        Log.e(TAG, "Wait for appIsReady, InterruptedException: " + e.getMessage());
                    }

                    Log.d(TAG, "closing splashes !");

                    // The removal is posted to the handler so the views are changed on its thread,
                    // not on this background thread.
                    mRemoveSplashHandler.obtainMessage(1).sendToTarget();
                }
            }).start();
        }
    }

    /**
     * When a video comes before any png, it places a still image at once so the screen isn't blank
     * while the video surface is set up. For ["intro.mp4", "logo.png"] it shows an asset
     * Default.png or Unity splash.png, then swaps in logo.png after 1200 ms. For ["logo.png",
     * "intro.mp4"] it does nothing. It acts only while no image view exists, so the repeat call
     * from surfaceCreated has no effect once a still is up.
     */
    private void showFirstSplashImageIfNeeded() {

        // if the initial splash was not used, check if the first splash in the list is a valid video and use parts of it
        if (mSplashView == null && mCurrentDisplayImageIndex < mSplashScreens.size()) {
            Log.d(TAG, "showFirstSplashImageIfNeeded !!!");

            String firstImageSplash = null;
            boolean hasVideo = false;
            boolean videoHasPriority = false;
            for (Pair<String, Long> splashScreen : mSplashScreens) {
                if (splashScreen.first.endsWith(".png") && firstImageSplash == null) {
                    firstImageSplash = splashScreen.first;
                }

                if (splashScreen.first.endsWith(".mp4")) {
                    hasVideo = true;
                    if (firstImageSplash == null) {
                        videoHasPriority = true;
                    }
                }
            }

            if (hasVideo && videoHasPriority) {

                boolean rotateSplashImage = true;
                String initialSplashPath = null;

                List<String> possibleSplashFiles = new ArrayList<>();
                // Candidate stills are tried in order and the first asset that opens is used.
                // Unity builds look in the two Data folders. Other builds try the language folder
                // before the plain Default.png.
                if (mIsUnityGameEngine) {
                    possibleSplashFiles.add("bin/Data/splash.png");
                    possibleSplashFiles.add("bin.Data/splash.png");
                } else {
                    possibleSplashFiles.add(ServiceManager.instance().getLanguage() + ".lproj/Default.png");
                    possibleSplashFiles.add("Default.png");
                }

                for (String initialSplashFile : possibleSplashFiles) {
                    try {
                        // AssetManager.open throws IOException for a missing asset, so a missing
                        // candidate is logged and the loop moves to the next one.
                        InputStream is = mActivity.getAssets().open(initialSplashFile);
                        if (is != null) {
                            is.close();
                            initialSplashPath = initialSplashFile;
                            // unity splash should not be changed in any way !!!
                            if (mIsUnityGameEngine) {
                                rotateSplashImage = false;
                            }
                            break;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // prepareSplashImage throws IOException when none of its three sources open,
                    // which lands in the catch below, leaving the screen without a still.
                    if (initialSplashPath != null && prepareSplashImage(initialSplashPath, rotateSplashImage)) {

                        // Views may only be changed on the UI thread. This method is reached from
                        // show and from the surface callback, so it checks which thread it is on
                        // and posts when needed.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            if (mSplashView != null) {
                                if (mSplashView.getParent() == null) {
                                    mLayout.addView(mSplashView);
                                }

                                Log.d(TAG, "put initial splash in main thread looper !!!");
                                mLayout.bringChildToFront(mSplashView);
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (mSplashView != null) {
                                        if (mSplashView.getParent() == null) {
                                            Log.d(TAG, "add view initial splash 1 !!!");
                                            mLayout.addView(mSplashView);
                                        }

                                        Log.d(TAG, "bringChildToFront initial splash 1 !!!");
                                        mLayout.bringChildToFront(mSplashView);
                                    }
                                }
                            });
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (firstImageSplash != null) {
                    mAfterVideoSplashImagePath = firstImageSplash;
                    // TimerTask runs on the Timer's own thread, so the swap to the first png is
                    // posted to the UI thread.
                    mTimer.schedule(new TimerTask() {

                        public void run() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (prepareSplashImage(mAfterVideoSplashImagePath, true)) {

                                            if (mSplashView != null) {
                                                if (mSplashView.getParent() == null) {
                                                    Log.d(TAG, "add second splash view 2 !!!");
                                                    mLayout.addView(mSplashView);
                                                }

                                                Log.d(TAG, "bringChildToFront 2 !!!");
                                                mLayout.bringChildToFront(mSplashView);
                                            }
                                        }
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }, 1200);
                }
            }
        }
    }

    /**
     * Advances through the queue. Each entry gets one step, and the index is raised before the
     * entry is shown, so a failing entry is not retried. A png reschedules this method after its
     * time. A video calls it again on completion. An image or video that can't be read, and an
     * unknown extension, are passed over.
     */
    private void showSplash() {

        // check if we already displayed all of the splash screens
        if (mCurrentDisplayImageIndex >= mSplashScreens.size()) {

            // Set before the notify so that a waiting thread which reaches its check later sees
            // the flag and doesn't wait.
            mSplashIsDone = true;

            // The manager hears that the timed part is over even when the app is not ready yet.
            // The actual removal still waits for appIsReady.
            mAppLifeCycleMgr.onSplashScreenTimerDone();

            // check if both the app is ready and the splash is done, and notify if it is
            // ('mAppIsReadyStateWhenGoingToBackground' indicates that the app was ready, but
            // then when going to the background, it was immediately put to 'not ready')
            if (mAppIsReady || mAppIsReadyStateWhenGoingToBackground) {
                synchronized(mSplashIsDoneSync) {
                    mSplashIsDoneSync.notify();
                }
            }
        } else {
            // Raising the index first means the recursive calls below for bad entries move on to
            // the next entry rather than looping on this one. Each consecutive bad entry adds one
            // level of recursion.
            Pair<String, Long> splashImageAndTime = mSplashScreens.get(mCurrentDisplayImageIndex);
            // Increase next index
            mCurrentDisplayImageIndex += 1;
            String path = splashImageAndTime.first;
            long time = splashImageAndTime.second;

            try {
                if (path.endsWith(".png")) {
                    showSplashWithTimout(path, time);
                } else if (path.endsWith(".mp4")) {
                    playVideo(path);
                } else {
                    Log.e(TAG, "ERROR Splash extension not supported !");
                    showSplash();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                showSplash();
            }
        }

    }

    /**
     * time is in milliseconds, so a mintime of 2 waits 2000 ms. The Timer fires on its own thread,
     * and mShowSplashHandler brings the next step back to the handler's thread. The next step is
     * scheduled only when the image was placed.
     */
    private void showSplashWithTimout(@NonNull String path, long time) throws IOException {

        if (showSplashImage(path)) {
            Log.d(TAG, "next splash in: " + time);
            // Put next splash to be displayed after 'time'
            mTimer.schedule(new TimerTask() {

                public void run() {
                    mShowSplashHandler.obtainMessage(1).sendToTarget();
                }

            }, time);
        }
    }

    /**
     * With rotation, the result bitmap has width and height swapped, and the original is drawn
     * turned by -90 degrees around its own centre, offset by (h - w) / 2 on both axes; for a
     * 400x300 source that offset is -50. Without, the result is the original. Returns false only
     * when no stream could be opened. The first successful call fires onSplashAdded once per show
     * cycle.
     */
    private boolean prepareSplashImage(String path, boolean rotateImageIfNeeded) throws IOException {
        boolean success = true;
        // Open image
        InputStream imgstream = readImageFromFile(path);
        if (imgstream != null) {

            // get original bitmap
            Bitmap bmpOriginal = BitmapFactory.decodeStream(imgstream);
            imgstream.close();

            // The display metrics are fetched here, but the result is not used.
            mActivity.getResources().getDisplayMetrics();

            Bitmap bmResult = bmpOriginal;

            if (rotateImageIfNeeded) {
                // With a source of 400 by 300, the new bitmap is 300 by 400, so a landscape image
                // fills a portrait frame.
                bmResult = Bitmap.createBitmap(
                        bmpOriginal.getHeight(), bmpOriginal.getWidth(), Bitmap.Config.ARGB_8888);

                Canvas tempCanvas = new Canvas(bmResult);

                // rotate image
                tempCanvas.rotate(-90, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
                tempCanvas.drawBitmap(bmpOriginal,
                        (bmpOriginal.getHeight() - bmpOriginal.getWidth()) / 2,
                        (bmpOriginal.getHeight() - bmpOriginal.getWidth()) / 2,
                        null);
            }

            // Create image descriptor
            if (mSplashView == null) {
                mSplashView = new ImageView(mActivity);
            }

            if (mSplashDelegate != null && mSplashAddedDelegateCalled == false) {
                mSplashAddedDelegateCalled = true;
                mSplashDelegate.onSplashAdded();
            }

            // The view fills its parent, and FIT_XY stretches the bitmap to it without keeping the
            // aspect ratio.
            mSplashView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
            mSplashView.setAdjustViewBounds(false);

            mSplashView.setImageBitmap(bmResult);
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Puts the prepared image above everything in the content frame and removes a video surface
     * left from an earlier entry. Setting mSurfaceView to null here means the next video builds a
     * new surface, so it goes through surfaceCreated rather than the reuse branch.
     */
    private boolean showSplashImage(String path) throws IOException {

        boolean success = true;
        // Open image
        if (prepareSplashImage(path, true)) {

            if (mSplashView != null) {
                if (mSplashView.getParent() == null) {
                    mLayout.addView(mSplashView);
                }

                mLayout.bringChildToFront(mSplashView);

                // Hide surface
                if (mSurfaceView != null) {
                    mSurfaceView.setVisibility(View.INVISIBLE);
                    mLayout.removeView(mSurfaceView);
                }
                mSurfaceView = null;
            }
        } else {
           success = false;
        }

        return success;
    }

    /**
     * The language-specific asset folder is tried first, then the plain path. The descriptor stays
     * open until the video completes. An empty path or a missing file shows a toast and the queue
     * goes on.
     */
    public void playVideo(@Nullable String path) {

        if (path == null || path.length() == 0) {
            Log.e(TAG, "ERROR Splash file URL/path is empty !!");
            Toast.makeText(mActivity, "File URL/path is empty", Toast.LENGTH_LONG).show();
            showSplash();
            return;
        }

        Log.v(TAG, "splash video view path: " + path);

        //
        // read video file descriptor
        //
        mVideoFileDescriptor = null;
        try {
            mVideoFileDescriptor = mActivity.getAssets().openFd(ServiceManager.instance().getLanguage() + ".lproj/" + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mVideoFileDescriptor == null) {
                mVideoFileDescriptor = mActivity.getAssets().openFd(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mVideoFileDescriptor == null) {
            Log.e(TAG, "file descriptor is null !");
            Toast.makeText(mActivity, "Splash video file descriptor is null: " + path + " !!!", 5).show();
            showSplash();
            return;
        }

        //
        // start playing video
        //
        try {
            // The first video builds the player and its two listeners. Later videos reuse it after
            // reset, which returns it to the idle state so that setDataSource is accepted.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {

                        Log.d(TAG, "Splash video completed !");

                        // The descriptor is closed only after playback ends. Clearing
                        // mMediaPlayerThread lets the next fresh surface start a new worker, and
                        // showSplash then takes the next entry.
                        if(mVideoCompleted == false) {
                            mVideoCompleted = true;

                            if (mVideoFileDescriptor != null) {
                                try {
                                    mVideoFileDescriptor.close();
                                    mVideoFileDescriptor = null;
                                } catch (IOException e) {
                                    Log.e(TAG, e.toString());
                                    e.printStackTrace();
                                }
                            }

                            mMediaPlayerThread = null;
                            showSplash();
                        }
                    }
                });

                // Returning false from onError makes MediaPlayer call the completion listener, so
                // a failing video still advances the queue.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e(TAG, String.format("Error Splash Video%d %d", what, extra));
                        return false;
                    }
                });
            } else {
                mMediaPlayer.reset();
            }

            // Reset before the new source, so this video's completion is handled once.
            mVideoCompleted = false;

            mMediaPlayer.setDataSource(mVideoFileDescriptor.getFileDescriptor(),
                    mVideoFileDescriptor.getStartOffset(),
                    mVideoFileDescriptor.getLength());

            // A new surface is set up asynchronously. Playback starts in surfaceCreated, once
            // adding the view has produced a surface for the player to draw on.
            if (mSurfaceView == null) {

                mSurfaceView = new SurfaceView(mActivity);

                // Puts the video surface above the window, so it covers the image view while it
                // plays.
                mSurfaceView.setZOrderOnTop(true);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                    public void surfaceCreated(SurfaceHolder holder) {

                        final SurfaceHolder fHolder = holder;

                        // play video
                        if (mMediaPlayerThread == null) {

                            mMediaPlayerThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Splash video starting !");

                                    mMediaPlayer.setDisplay(fHolder);

                                    mMediaPlayer.setScreenOnWhilePlaying(true);

                                    try {
                                        mMediaPlayer.prepare();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // the video can't be played: the queue goes on
                                        mShowSplashHandler.obtainMessage(1).sendToTarget();
                                        return;
                                    }

                                    try {
                                        //Start playing video
                                        mMediaPlayer.start();

                                    } catch (Exception e) {
                                        // If start fails, the player is released and set to null.
                                        // playVideo builds a new one for the next video.
                                        mMediaPlayer.stop();
                                        mMediaPlayer.release();
                                        mMediaPlayer = null;

                                        e.printStackTrace();
                                    }
                                }
                            });
                            mMediaPlayerThread.start();
                        } else {
                            Log.d(TAG, "Splash video starting on same thread !");

                            mMediaPlayer.setDisplay(fHolder);

                            mMediaPlayer.setScreenOnWhilePlaying(true);

                            try {
                                Log.d(TAG, "Splash video starting not in thread!");

                                try {
                                    mMediaPlayer.prepare();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // not playing !!!!
                                if (!mMediaPlayer.isPlaying()) {
                                    mMediaPlayer.start();
                                }

                            } catch (Exception e) {
                                mMediaPlayer.stop();
                                mMediaPlayer.release();
                                mMediaPlayer = null;

                                e.printStackTrace();
                                return;
                            }
                        }

                        // With the surface in place, the initial still and the delayed first png
                        // can be set up. The mSplashView check keeps this from acting again.
                        showFirstSplashImageIfNeeded();
                    }

                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    // Playback is only paused, not released. onResume starts it again if the
                    // surface is still held.
                    public void surfaceDestroyed(SurfaceHolder holder) {

                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                try {
                                    mMediaPlayer.pause();

                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                });

                // Adding the surface to the layout triggers surfaceCreated, which prepares and
                // starts the player.
                mLayout.addView(mSurfaceView);
            } else {
                // Reached only when two videos follow each other, since showing an image clears
                // mSurfaceView. The surface already exists, so the player is prepared and started
                // here directly.
                if (mSurfaceView.getParent() == null) {
                    mLayout.addView(mSurfaceView);
                }
                // show surface
                mSurfaceView.setVisibility(View.VISIBLE);

                Log.d(TAG, "Splash video starting same surface view !");

                mMediaPlayer.setDisplay(mSurfaceView.getHolder());

                mMediaPlayer.setScreenOnWhilePlaying(true);

                mMediaPlayer.prepare();

                mMediaPlayer.start();
            }

            mLayout.bringChildToFront(mSurfaceView);

            if (mSplashDelegate != null && mSplashAddedDelegateCalled == false) {
                mSplashAddedDelegateCalled = true;
                mSplashDelegate.onSplashAdded();
            }

        } catch (Exception ex) {
            Log.w(TAG, "got exception: ", ex);
            ex.printStackTrace();
            showSplash();
        }
    }

    /**
     * Tries three sources in order: the asset under the language folder, such as
     * "en.lproj/logo.png" when getLanguage returns "en", then the plain asset, then the path as a
     * file on disk. Only the failure of the last one reaches the caller.
     */
    private InputStream readImageFromFile(@NonNull String path) throws IOException {

        InputStream input;
        // Try to open assets file
        try {
            input = mActivity.getAssets().open(ServiceManager.instance().getLanguage() + ".lproj/" + path);
            if (input != null) {
                return input;
            }
        } catch (IOException ex) {
            // assets file not found
            ex.printStackTrace();
        }

        // Try to open assets file
        try {
            input = mActivity.getAssets().open(path);
            if (input != null) {
                return input;
            }
        } catch (IOException ex) {
            // assets file not found
            ex.printStackTrace();
        }

        // Try to open file stream
        try {
            return new BufferedInputStream(new FileInputStream(path));
        } catch (IOException ex) {
            Log.d(TAG, "showSplash exception on FileInputStream for path:" + path);

            throw ex;
        }
    }

    /**
     * Runs on the handler's thread after both conditions are met. The player is released and both
     * views are dropped, so the next cycle builds fresh ones. onSplashRemoved fires only if
     * onSplashAdded fired in this cycle.
     */
    private void removeSplash() {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mSurfaceView != null) {
            mLayout.removeView(mSurfaceView);
            mSurfaceView = null;
        }

        if (mSplashView != null) {

            mLayout.removeView(mSplashView);

            mSplashView = null;
        }

        if (mSplashAddedDelegateCalled == true) {
            if (mSplashDelegate != null) {
                mSplashAddedDelegateCalled = false;
                mSplashDelegate.onSplashRemoved();
            }
        }

        if (sendGameLoadedEvent) {
            sendGameLoadedEvent = false;
            // The event is logged only when an analytics service exists. If none exists, the flag
            // is already cleared and no later removal sends it.
            if(ServiceManager.instance().getAnalytics() != null) {
                try {
                    @SuppressWarnings("SpellCheckingInspection")
                    JSONObject obj = new JSONObject();
                    obj.put("psdkVersion", ServiceManager.PSDK_VERSION_VALUE);

                    ServiceManager.instance().getAnalytics().logEvent(4L, "gameLoaded", obj, false, true);
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "failed to create gameLoaded exception - " + e.toString());
                }
            }
        }
    }

    /**
     * notify and the flag change share one synchronized block, so a thread in show either sees the
     * flag before it waits or is woken by this notify. notify wakes a single waiter.
     */
    @Override
    public void appIsReady() {
        synchronized(this) {
            Log.d(TAG, "appIsReady splash ");
            this.notify();
            mAppIsReady = true;
        }
    }

    @Override
    public void onResume(@NonNull AppLifeCycleResumeState state, @Nullable Object caller) {
        if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
            mAppLifeCycleMgr.onSplashScreenTimerDone();
            mAppLifeCycleMgr.onSplashScreenDone();
            if (mSplashDelegate != null) {
                mSplashDelegate.onSplashRemoved();
            }
        } else if (ServiceManager.instance().getLocationMgr() != null && ServiceManager.instance().getLocationMgr().isViewVisible()) {
            mAppLifeCycleMgr.onSplashScreenTimerDone();
            mAppLifeCycleMgr.onSplashScreenDone();
            if (mSplashDelegate != null) {
                mSplashDelegate.onSplashRemoved();
            }
        } else if (state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            Log.d(TAG, "onResume splash restart app");
            mCurrentDisplayImageIndex = 0;
            mShowHandler.obtainMessage(1).sendToTarget();
        } else {
            if (mMediaPlayer != null) {
                if (mSurfaceView != null) {
                    if (!mMediaPlayer.isPlaying()) {
                        try {
                            mMediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPaused() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                try {
                    mMediaPlayer.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mSplashView == null && mSurfaceView == null) {
            mAppIsReadyStateWhenGoingToBackground = false;
        }
        else if (mAppIsReady) {
            mAppIsReadyStateWhenGoingToBackground = true;
        }
        mAppIsReady = false;
    }

}
