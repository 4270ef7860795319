// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (the sign-in service is
// outside). This is a stand-in: logging in opens no Facebook screen; it signs in the stand-in
// account and reports onSuccess, on the main looper, to the callback registered last.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	/** 替身帳號的 Facebook id */
	public static final String STANDIN_USER_ID = "100000000000001";

	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> target = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onSuccess(new LoginResult(new AccessToken("standin-fb-token", STANDIN_USER_ID)));
				}
			}
		});
	}
}
