// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (the client library
// needs the Google Play services app, and the analytics service is outside). This is a stand-in:
// send() records the hit, with the tracker's id and screen name, in GoogleAnalytics.hits; nothing
// is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String screenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** 替身不收集廣告 ID */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("trackingId", trackingId);
		if (screenName != null) {
			hit.put("screen", screenName);
		}
		analytics.hits.add(hit);
	}
}
