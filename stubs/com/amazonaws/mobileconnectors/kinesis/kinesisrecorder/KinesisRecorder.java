// Stand-in for the AWS Mobile SDK's
// com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder (aws-android-sdk-kinesis
// is not served, and Amazon Kinesis is outside). This is a stand-in: saveRecord keeps each record
// as a file under <directory>/kinesis_recorder/<stream>/; submitAllRecords takes every saved record
// off that queue (oldest first) into the submitted list, where tests read it; nothing is sent.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KinesisRecorder {

	/** 一筆送出的紀錄 */
	public static class SubmittedRecord {
		public final String streamName;
		public final byte[] data;

		SubmittedRecord(String streamName, byte[] data) {
			this.streamName = streamName;
			this.data = data;
		}
	}

	private static long sequence = 0;

	private final File root;
	public final List<SubmittedRecord> submitted = Collections.synchronizedList(new ArrayList<SubmittedRecord>());

	public KinesisRecorder(File directory, Regions region, CognitoCachingCredentialsProvider credentialsProvider) {
		this.root = new File(directory, "kinesis_recorder");
	}

	public void saveRecord(byte[] data, String streamName) {
		File dir = new File(root, streamName);
		dir.mkdirs();
		String name;
		synchronized (KinesisRecorder.class) {
			name = String.format("%019d-%08d", System.currentTimeMillis(), sequence++);
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("saveRecord failed", e);
		}
	}

	public synchronized void submitAllRecords() {
		File[] streams = root.listFiles();
		if (streams == null) {
			return;
		}
		for (File stream : streams) {
			File[] records = stream.listFiles();
			if (records == null) {
				continue;
			}
			Arrays.sort(records);
			for (File record : records) {
				byte[] data = new byte[(int) record.length()];
				try {
					FileInputStream in = new FileInputStream(record);
					try {
						int off = 0;
						while (off < data.length) {
							int n = in.read(data, off, data.length - off);
							if (n < 0) {
								break;
							}
							off += n;
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					continue;
				}
				if (record.delete()) {
					submitted.add(new SubmittedRecord(stream.getName(), data));
				}
			}
		}
	}
}
