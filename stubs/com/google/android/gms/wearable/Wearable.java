// Stand-in for Android Wear's com.google.android.gms.wearable.Wearable (the wearable client
// library needs the Google Play services app). This is a stand-in: the API name and the two
// stand-in APIs the app calls.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

	public static final Api API = new Api("Wearable.API");

	public static final NodeApi NodeApi = new NodeApi();

	public static final MessageApi MessageApi = new MessageApi();
}
