// Stand-in for the AWS Kinesis recorder: saved records wait in <directory>/<streamName>.pending; submitAllRecords appends them, one UTF-8 line each, to <directory>/<streamName>.stream.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class KinesisRecorder {
	private static final String TAG = "KinesisRecorder";
	private static final String PENDING = ".pending";
	private static final String STREAM = ".stream";

	private final File mDirectory;
	private final Regions mRegion;
	private final AWSCredentialsProvider mCredentialsProvider;

	public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
		if (directory == null || region == null || credentialsProvider == null) {
			throw new IllegalArgumentException("directory, region and credentials provider are required");
		}
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new AmazonClientException("cannot create directory " + directory);
		}

		mDirectory = directory;
		mRegion = region;
		mCredentialsProvider = credentialsProvider;
	}

	// Line breaks inside a record become spaces, so each record stays one line.
	public synchronized void saveRecord(byte[] data, String streamName) {
		if (data == null || streamName == null || streamName.isEmpty()) {
			throw new IllegalArgumentException("data and stream name are required");
		}

		// The real recorder keeps the bytes as given, while here they are decoded as UTF-8 and
		// encoded again, so input that is not valid UTF-8 comes back changed.
		String line = new String(data, StandardCharsets.UTF_8).replace('\r', ' ').replace('\n', ' ') + "\n";
		try {
			append(new File(mDirectory, streamName + PENDING), line.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AmazonClientException("failed to save record: " + e.getMessage(), e);
		}
	}

	public synchronized void submitAllRecords() {
		File[] pending = mDirectory.listFiles();
		if (pending == null) {
			return;
		}

		// Signing needs credentials; a provider that cannot give them fails the submit and keeps the records.
		mCredentialsProvider.getCredentials();

		for (File file : pending) {
			String name = file.getName();
			if (!name.endsWith(PENDING)) {
				continue;
			}

			String streamName = name.substring(0, name.length() - PENDING.length());
			try {
				byte[] records = Files.readAllBytes(file.toPath());
				append(new File(mDirectory, streamName + STREAM), records);
				if (!file.delete()) {
					Log.e(TAG, "failed to remove submitted records " + file);
				}
				Log.d(TAG, "submitted " + count(records) + " records to stream " + streamName + " in " + mRegion.getName());
			} catch (IOException e) {
				throw new AmazonClientException("failed to submit records to " + streamName + ": " + e.getMessage(), e);
			}
		}
	}

	private static void append(File file, byte[] bytes) throws IOException {
		Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static int count(byte[] records) {
		int lines = 0;
		for (byte b : records) {
			if (b == '\n') {
				lines++;
			}
		}
		return lines;
	}
}
