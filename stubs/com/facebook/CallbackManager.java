// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (the sign-in and share
// service is outside). This is a stand-in: it holds the login callback that LoginManager registers
// and answers the stand-in sign-in's activity result (LOGIN_REQUEST_CODE): RESULT_OK signs in the
// stand-in account, anything else is a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

	/** 替身登入畫面的 request code */
	public static final int LOGIN_REQUEST_CODE = 64206;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private FacebookCallback<LoginResult> loginCallback;

	private CallbackManager() {
	}

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			loginCallback.onSuccess(LoginManager.standInLogin());
		} else {
			loginCallback.onCancel();
		}
		return true;
	}
}
