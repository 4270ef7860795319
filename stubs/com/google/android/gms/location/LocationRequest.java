// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (the client
// library needs the Google Play services app). This is a stand-in: only the members the app calls.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval = 3600000;
	private long fastestInterval = 600000;
	private int priority = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}

	public int getPriority() {
		return priority;
	}
}
