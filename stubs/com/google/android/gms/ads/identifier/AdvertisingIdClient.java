// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (the client library needs the Google Play services app). This is a stand-in: a fixed
// advertising id for the app, limit-ad-tracking off.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString());
	}
}
