// Stand-in for the Facebook Android SDK's com.facebook.AccessToken (the sign-in service is
// outside). This is a stand-in: the token of the stand-in account.
package com.facebook;

public final class AccessToken {

	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
