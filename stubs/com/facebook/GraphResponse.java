// Stand-in for the Facebook Android SDK's com.facebook.GraphResponse (the Graph API service is
// outside). This is a stand-in: the answer's JSON object.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject object;

	GraphResponse(JSONObject object) {
		this.object = object;
	}

	public JSONObject getJSONObject() {
		return object;
	}
}
