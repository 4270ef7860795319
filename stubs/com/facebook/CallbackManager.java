// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (the sign-in and share
// service is outside). This is a stand-in: the stand-in sign-in and share open no Facebook
// activity, so no activity result is ever theirs.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private CallbackManager() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
