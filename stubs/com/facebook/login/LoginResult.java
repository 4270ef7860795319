// Stand-in for the Facebook Android SDK's com.facebook.login.LoginResult (the sign-in service is
// outside). This is a stand-in.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
