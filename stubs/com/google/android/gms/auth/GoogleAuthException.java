// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (the auth
// client library needs the Google Play services app). This is a stand-in.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
