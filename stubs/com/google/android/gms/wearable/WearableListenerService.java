// Stand-in for Android Wear's com.google.android.gms.wearable.WearableListenerService (the
// wearable client library needs the Google Play services app). This is a stand-in: a Service whose
// onMessageReceived is called with a watch's message (by a test acting as the watch).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}
}
