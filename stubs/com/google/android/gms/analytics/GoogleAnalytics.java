// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the client
// library needs the Google Play services app, and the analytics service is outside). This is a
// stand-in: one instance per process whose hits list records every hit sent by its trackers.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	/** 所有 tracker 送出的 hit（測試可讀） */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}
}
