// Stand-in for Android Wear's com.google.android.gms.wearable.Node (the wearable client library
// needs the Google Play services app). This is a stand-in: a connected watch.
package com.google.android.gms.wearable;

public class Node {

	private final String id;
	private final String displayName;

	public Node(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
