// Stand-in for the Facebook Android SDK's com.facebook.FacebookException (the sign-in service is
// outside). This is a stand-in.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
