// Stand-in for Android Wear's com.google.android.gms.wearable.MessageApi (the wearable client
// library needs the Google Play services app, and the watch is a device these machines lack). This
// is a stand-in: sendMessage records what was sent in the sent list (tests read it) and succeeds.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageApi {

	public static class SendMessageResult {
		private final Status status;

		SendMessageResult(Status status) {
			this.status = status;
		}

		public Status getStatus() {
			return status;
		}
	}

	/** 已送出的訊息：送到哪個裝置、path 與內容 */
	public static class SentMessage {
		public final String nodeId;
		public final String path;
		public final byte[] data;

		SentMessage(String nodeId, String path, byte[] data) {
			this.nodeId = nodeId;
			this.path = path;
			this.data = data;
		}
	}

	public final List<SentMessage> sent = Collections.synchronizedList(new ArrayList<SentMessage>());

	MessageApi() {
	}

	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		sent.add(new SentMessage(nodeId, path, data));
		return new PendingResult<SendMessageResult>(new SendMessageResult(new Status(true)));
	}
}
