// Stand-in for Google Play services' com.google.android.gms.common.api.Status (the client library
// needs the Google Play services app). This is a stand-in: only the members the app calls.
package com.google.android.gms.common.api;

public final class Status {

	private final boolean success;

	public Status(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
