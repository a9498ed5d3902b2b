/*
 * Appends levelled log lines to a size-capped file in the app cache and, when the app pauses,
 * reads them back into JSON records. log filters each message by level and schedules the write on
 * a single Timer thread. onPaused reads the file, deletes it and turns each line into a record.
 * Writes and reads synchronize on the mLogFile string, so a read never sees a half-written line.
 * Once the file passes 1,000,000 bytes, a one-way flag stops all further logging for the life of
 * this object.
 */
package com.privotec.publishingsdk.core.utils;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingSDKAppLogger extends AppLifeCycleDelegate {
    public static final String PSDK_LOGGER_VERSION_VALUE = "2";
    /**
     * The level starts at None (0), and log writes only when type <= mLogLevel, so until mLogLevel
     * is raised only type 0 is written. The random GUID labels every batch this instance produces.
     */
    public PublishingSDKAppLogger(String store,PublishingSDKAppInfo appInfo){
        this.mStopLogger = false;
        this.mFileAtMaxSize = false;
        this.mFileUtils = new PublishingSDKFileUtils();
        this.mLogLevel = None;
        this.mGuid = UUID.randomUUID().toString();
        this.mAppInfo = appInfo;
        this.mTimer = new Timer();
        this.mLogFile = String.format("%s/ttpsdk/PSDK.log",this.mAppInfo.getCacheDir());
        this.mDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withLocale(Locale.US);
        this.mStore=store;
    }

    /**
     * Example: with mLogLevel at Warning (2), Error (1) and Warning pass and Info (3) is dropped.
     * Because type indexes mLogLevelStr, it must be 0 to 3.
     */
    public void log(final String component,final String msg,final int type){
        if(!this.mFileAtMaxSize){
           if(type <= this.mLogLevel) {
               // With zero delay, the Timer's single thread runs the writes in call order, so
               // lines keep their order and the caller never blocks on file I/O.
               this.mTimer.schedule(new TimerTask() {
                                                                                                                                                 @Override
                                                                                                                                                 public void run(){
                                                                                                                                                     synchronized ( PublishingSDKAppLogger.this.mLogFile) {
                                                                                                                                                         // The size is checked again under the lock before
                                                                                                                                                         // each append. Example: at 999,990 bytes the next
                                                                                                                                                         // line is still written and pushes the file past the
                                                                                                                                                         // cap; the following write then sets the flag and
                                                                                                                                                         // stops.
                                                                                                                                                         if (!PublishingSDKAppLogger.this.mFileAtMaxSize) {
                                                                                                                                                             PublishingSDKAppLogger.this.mFileAtMaxSize = PublishingSDKAppLogger.this.mFileUtils.getFileSize(PublishingSDKAppLogger.this.mLogFile) > PublishingSDKAppLogger.MAX_LOG_FILE_SIZE;
                                                                                                                                                             if (!PublishingSDKAppLogger.this.mFileAtMaxSize) {
                                                                                                                                                                 // The line format is message;time;level;component,
                                                                                                                                                                 // with ";" as the delimiter. A ";" inside a message
                                                                                                                                                                 // stays in it: onPaused reads the last three fields
                                                                                                                                                                 // from the end.
                                                                                                                                                                 PublishingSDKAppLogger.this.mFileUtils.appendLine(PublishingSDKAppLogger.this.mLogFile, String.format("%s%s%s%s%s%s%s",msg,LOG_DELIMITER,new DateTime().withZone(DateTimeZone.forID("UTC")).toString(PublishingSDKAppLogger.this.mDateFormatter),LOG_DELIMITER, PublishingSDKAppLogger.this.mLogLevelStr[type],LOG_DELIMITER,component));
                                                                                                                                                             }
                                                                                                                                                         }
                                                                                                                                                     }
                                                                                                                                                 }
                                                                                                                                             }, 0);
           }
        }
    }

    @Override
    public void onPaused(){
         if(!this.mFileUtils.isFileExist(this.mLogFile)){
             Log.d(TAG, "log file not exist");
         } else {
             String content;
             synchronized (this.mLogFile) {
                 content = this.mFileUtils.getStringFromFile(this.mLogFile);
                 if(content==null){
                     return;
                   }

                 this.mFileUtils.removeFile(this.mLogFile);
             }

            // Trailing empty strings are dropped by split, so content made only of newlines gives
            // zero lines, while empty content gives one empty line that is skipped below.
            String[] lines = content.split("\n");
             if(lines.length == 0){
                 Log.d(TAG, "log file exist but empty");
             }else{
                 try {
                     JSONArray array = new JSONArray();

                     // Only lines with at least four fields are kept, read in order as message,
                     // time, priority and component; the message takes every field before the
                     // last three.
                     for(int index = 0; index < lines.length; ++index) {
                         String line = lines[index];
                        // Example: "a;b;t;Info;Appshelf" gives 5 tokens: message "a;b", time "t",
                        // priority "Info", component "Appshelf". A line with an empty component
                        // loses its last field to split and falls under four fields.
                        String[] tokens = line.split(";");
                         int count = tokens.length;
                         if (count >= 4) {
                             JSONObject obj = new JSONObject();
                             obj.put("message", TextUtils.join(LOG_DELIMITER, Arrays.copyOfRange(tokens, 0, count - 3)));
                             obj.put("time", tokens[count - 3]);
                             obj.put("priority", tokens[count - 2]);
                             obj.put("component", tokens[count - 1]);
                             array.put(obj);
                         }
                     }

                     // The records are wrapped with the instance GUID, logger version "2", SDK
                     // version, store and app id.
                     JSONObject obj = new JSONObject();
                     obj.put("log", array);
                     obj.put("guid", this.mGuid);
                     obj.put("logger_version", PSDK_LOGGER_VERSION_VALUE);
                     obj.put(ServiceManager.PSDK_VERSION_KEY, ServiceManager.PSDK_VERSION_VALUE);
                     obj.put("store", this.mStore);
                     obj.put("bundleId", this.mAppInfo.getAppId());
                     obj.toString();

                 } catch (JSONException e) {
                     Log.e(TAG, "onPaused send log JSONException: "+ e.getMessage());
                     return;
                 }
                 // Under the same lock, the background thread deletes whatever log file exists at
                 // that moment, including any lines appended after the read above.
                 new Thread( new Runnable() {
                                                                                                                                                                                                                                                                    @Override
                                                                                                                                                                                                                                                                    public void run(){
                                                                                                                                                                                                                                                                        synchronized (PublishingSDKAppLogger.this.mLogFile) {
                                                                                                                                                                                                                                                                            if (PublishingSDKAppLogger.this.mFileUtils.isFileExist(PublishingSDKAppLogger.this.mLogFile)) {
                                                                                                                                                                                                                                                                                PublishingSDKAppLogger.this.mFileUtils.removeFile(PublishingSDKAppLogger.this.mLogFile);
                                                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                                                }).start();
             }
         }
    }

    private static final String LOG_DELIMITER = ";";
    /**
     * Cap in bytes, compared against the file size before each append.
     */
    private static final long MAX_LOG_FILE_SIZE = 1000000L;
    public static final String APPSHELF = "Appshelf";
    public static final String HTTP_CONNECTOR = "HttpConnector";
    public static final String RUNTIME_CONFIG = "RunTimeConfig";
    public static final String APPS_FLYER = "AppsFlyer";
    /**
     * Level order matters: log compares types numerically, and each value indexes mLogLevelStr.
     */
    public static final int None = 0;
    public static final int Error = 1;
    public static final int Warning = 2;
    public static final int Info = 3;
    private static final String TAG = PublishingSDKAppLogger.class.getSimpleName();
    private final Timer mTimer;
    private final String mGuid;
    private final boolean mStopLogger;
    /**
     * One-way flag: only the size check sets it, and only while it is false, so once true it stays
     * true even after onPaused deletes the file.
     */
    private boolean mFileAtMaxSize;
    final DateTimeFormatter mDateFormatter;
    /**
     * Public and mutable; log reads it on every call, so a change affects later calls only.
     */
    public int mLogLevel;
    private String mStore;
    final String[] mLogLevelStr = {"None", "Error", "Warning", "Info"};
    private final PublishingSDKFileUtils mFileUtils;
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * The path string also serves as the lock for every file access; it is final, so all threads
     * lock the same instance.
     */
    private final String mLogFile;


}
