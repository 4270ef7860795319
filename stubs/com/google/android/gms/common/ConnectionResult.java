// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the client
// library needs the Google Play services app). This is a stand-in: only the members the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** 替身沒有可解決錯誤的 Play services 畫面 */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution in the stand-in");
	}
}
