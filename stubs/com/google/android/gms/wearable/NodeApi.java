// Stand-in for Android Wear's com.google.android.gms.wearable.NodeApi (the wearable client library
// needs the Google Play services app, and the watch is a device these machines lack). This is a
// stand-in: the connected nodes are the list held here (one stand-in watch at first).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

	public static class GetConnectedNodesResult {
		private final List<Node> nodes;

		GetConnectedNodesResult(List<Node> nodes) {
			this.nodes = nodes;
		}

		public List<Node> getNodes() {
			return nodes;
		}
	}

	/** 已連線的裝置（測試可改） */
	public final List<Node> connectedNodes = new ArrayList<Node>();

	NodeApi() {
		connectedNodes.add(new Node("standin-watch", "Stand-in Watch"));
	}

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		synchronized (connectedNodes) {
			return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(new ArrayList<Node>(connectedNodes)));
		}
	}
}
