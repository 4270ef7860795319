// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (the sign-in and share service
// is outside). This is a stand-in: initialising only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
