/*
 * Wraps each event and its type into one JSON object and appends it as a line to the agent's own
 * file. removeEvents later reads that file whole, deletes it and parses each line back into a
 * (type, event) pair. Both methods are synchronized on the manager, so a removal never sees half
 * of a store. AnalyticsAgent.endStoredMode resends what removeEvents returns, and any event that
 * fails again is stored anew.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the events agents could not send yet, one file per agent under ttpsdk/events, one event
 * per line, so they survive until they are sent.
 */
public class StorageManager extends AppLifeCycleDelegate {
	private static final String TAG = StorageManager.class.getSimpleName();
	private static final String STORED_EVENT_TYPE = "type";
	private static final String STORED_EVENT = "event";

	private final String mEventsDirPath;
	private final PublishingSDKFileUtils mFileUtils;
	private boolean mInBackground;

	public StorageManager(PublishingSDKAppInfo appInfo) {
		// The agent name is the file name under this directory, so agents that share a name share
		// one file.
		mEventsDirPath = appInfo.getCacheDir() + "/ttpsdk/events/";
		mFileUtils = new PublishingSDKFileUtils();
		mInBackground = false;
	}

	public boolean isInBackground() {
		return mInBackground;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
		mInBackground = false;
	}

	@Override
	public void onPaused() {
		mInBackground = true;
	}

	public synchronized void storeEvent(String agentName, String type, JSONObject event) {
		try {
			JSONObject storedEvent = new JSONObject();
			storedEvent.put(STORED_EVENT_TYPE, type);
			storedEvent.put(STORED_EVENT, event);
			mFileUtils.appendLine(mEventsDirPath + agentName, storedEvent.toString());
		} catch (JSONException e) {
			Log.e(TAG, "failed to store event " + type + " of " + agentName + ". Exception - " + e.getMessage());
		}
	}

	/**
	 * Returns the agent's stored events, oldest first, as (type, event) pairs and forgets them.
	 */
	public synchronized List<Pair<String, JSONObject>> removeEvents(String agentName) {
		// An agent with no file, or a file that cannot be read, gets an empty list rather than
		// null.
		List<Pair<String, JSONObject>> events = new ArrayList<Pair<String, JSONObject>>();
		String path = mEventsDirPath + agentName;
		if (!mFileUtils.isFileExist(path)) {
			return events;
		}
		String content = mFileUtils.getStringFromFile(path);
		if (content == null) {
			return events;
		}
		// The file is deleted before its lines are parsed. Unreadable lines are therefore lost,
		// and events stored again while being resent go into a new file.
		mFileUtils.removeFile(path);
		for (String line : content.split("\n")) {
			if (line.isEmpty()) {
				continue;
			}
			try {
				JSONObject storedEvent = new JSONObject(line);
				events.add(new Pair<String, JSONObject>(storedEvent.getString(STORED_EVENT_TYPE), storedEvent.getJSONObject(STORED_EVENT)));
			} catch (JSONException e) {
				Log.e(TAG, "dropping unreadable stored event of " + agentName + " - " + line);
			}
		}
		return events;
	}
}
