// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the ads client library
// needs the Google Play services app). This is a stand-in: empty callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
