// Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (the sign-in service is
// outside). This is a stand-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
