/*
 * Process-wide singleton that requests impression urls over HTTP on one background thread, so
 * requests go out in submission order without blocking the caller.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the impression urls reported by promotion pages, one at a time on its own thread.
 */
public class ImpressionSender {
    private static final String TAG = ImpressionSender.class.getSimpleName();
    private static ImpressionSender mInstance;

    /**
     * A single-thread executor runs one request at a time; later urls wait behind a slow one.
     */
    private final ExecutorService mExecutionPool = Executors.newSingleThreadExecutor();

    public static synchronized ImpressionSender getInstance() {
        if (mInstance == null) {
            mInstance = new ImpressionSender();
        }
        return mInstance;
    }

    public void sendImpression(final String url) {
        mExecutionPool.submit(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "sending impression - " + url);
                // The result of the request is not checked, so a failed impression is neither
                // retried nor reported.
                new HttpConnector().startDownload(url, (Map<String, String>) null);
            }
        });
    }
}
