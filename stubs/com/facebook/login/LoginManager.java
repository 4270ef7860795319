// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (the sign-in service is
// outside). This is a stand-in: logging in starts a stand-in sign-in screen for a result on the given
// activity (an intent with the action SIGN_IN; nothing on the device answers it); the registered
// callback fires only when the app hands that result to CallbackManager.onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

	/** 替身帳號的 Facebook id */
	public static final String STANDIN_USER_ID = "100000000000001";
	/** 替身登入畫面的 action */
	public static final String SIGN_IN = "com.facebook.standin.SIGN_IN";

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public static LoginResult standInLogin() {
		return new LoginResult(new AccessToken("standin-fb-token", STANDIN_USER_ID));
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.registerLoginCallback(callback);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent signIn = new Intent(SIGN_IN).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(signIn, CallbackManager.LOGIN_REQUEST_CODE);
	}
}
