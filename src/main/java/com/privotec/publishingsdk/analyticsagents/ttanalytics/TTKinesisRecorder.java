/*
 * Serialises each JSON record as UTF-8 bytes and hands it to a KinesisRecorder, which keeps it on
 * disk under the cache directory until submitAllRecords sends what is queued. Every record goes to
 * the one stream given at construction.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Saves TT analytics events as records of one Kinesis stream, queued in ttpsdk/kinesis until
 * submitted.
 */
public class TTKinesisRecorder {
	private final KinesisRecorder mKinesisRecorder;
	private final String mStream;

	public TTKinesisRecorder(AWSCredentialsProvider credentialsProvider, Regions region, String stream, PublishingSDKAppInfo appInfo) {
		mStream = stream;
		mKinesisRecorder = new KinesisRecorder(new File(appInfo.getCacheDir() + "/ttpsdk/kinesis/"), region, credentialsProvider);
	}

	public void saveRecord(JSONObject record) {
		mKinesisRecorder.saveRecord(record.toString().getBytes(StandardCharsets.UTF_8), mStream);
	}

	/**
	 * Sends every record the recorder has saved in its directory.
	 */
	public void submitAllRecords() {
		mKinesisRecorder.submitAllRecords();
	}
}
