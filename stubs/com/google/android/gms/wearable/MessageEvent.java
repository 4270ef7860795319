// Stand-in for Android Wear's com.google.android.gms.wearable.MessageEvent (the wearable client
// library needs the Google Play services app). This is a stand-in: a message from a watch.
package com.google.android.gms.wearable;

public class MessageEvent {

	private final String sourceNodeId;
	private final String path;
	private final byte[] data;

	public MessageEvent(String sourceNodeId, String path, byte[] data) {
		this.sourceNodeId = sourceNodeId;
		this.path = path;
		this.data = data;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}

	public String getPath() {
		return path;
	}

	public byte[] getData() {
		return data;
	}
}
