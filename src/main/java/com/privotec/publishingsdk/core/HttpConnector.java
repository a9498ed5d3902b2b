/*
 * Wraps HttpURLConnection for three kinds of request: a POST that returns the answer's text, a GET
 * that returns the body, and a GET that saves the body to a file. All three are opened through one
 * helper. It adds https to addresses without a scheme, sets timeouts and applies the caller's
 * headers. It also records the connection, so getHeader reads the answer of the request this
 * instance opened last and must be called before the next one. I/O failures are logged and
 * reported as null or false rather than thrown.
 */
package com.privotec.publishingsdk.core;

import android.util.Log;

import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP calls. An address without a scheme is reached over https.
 */
public class HttpConnector {
    private static final String TAG = HttpConnector.class.getSimpleName();
    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MS = 15000;

    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    /**
     * Set by open, so it holds the latest request's connection even when that request failed after
     * opening.
     */
    private HttpURLConnection mLastConnection;

    /**
     * Posts the body and returns the answer's text, or null on failure.
     */
    public String postData(String url, String body, Map<String, String> headers, boolean isJson) {
        try {
            HttpURLConnection connection = open(url, headers);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (isJson) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            // The body is written before getResponseCode, which completes the request; body must
            // not be null.
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including 201 or 204, counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "postData: " + url + " answered " + connection.getResponseCode());
                return null;
            }
            return mFileUtils.convertStreamToString(connection.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "postData: " + url + " failed - " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets the url and returns the body, or null when there is none (for example 304) or on failure.
     */
    public String startDownload(String url, Map<String, String> headers) {
        try {
            HttpURLConnection connection = open(url, headers);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "startDownload: " + url + " answered " + connection.getResponseCode());
                return null;
            }
            String body = mFileUtils.convertStreamToString(connection.getInputStream());
            // An empty 200 body is also reported as null, so callers can't tell it from a failed
            // request.
            return body.isEmpty() ? null : body;
        } catch (IOException e) {
            Log.e(TAG, "startDownload: " + url + " failed - " + e.getMessage());
            return null;
        }
    }

    /**
     * Saves the file into destDir under the last segment of the url's path.
     */
    public boolean startDownload(String url, String destDir) {
        try {
            HttpURLConnection connection = open(url, null);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "startDownload: " + url + " answered " + connection.getResponseCode());
                return false;
            }
            String path = connection.getURL().getPath();
            File file = new File(destDir, path.substring(path.lastIndexOf('/') + 1));
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            mFileUtils.copyStream(in, out);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "startDownload: " + url + " failed - " + e.getMessage());
            return false;
        }
    }

    /**
     * A header of the last answer, or null.
     */
    public String getHeader(String name) {
        return mLastConnection == null ? null : mLastConnection.getHeaderField(name);
    }

    private HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        mLastConnection = connection;
        return connection;
    }
}
