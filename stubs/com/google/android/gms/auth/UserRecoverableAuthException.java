// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException (the
// auth client library needs the Google Play services app). This is a stand-in.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
