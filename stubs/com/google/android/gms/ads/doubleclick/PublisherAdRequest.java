// Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest (the
// ads client library needs the Google Play services app). This is a stand-in: an empty request.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	/** AdRequest.ERROR_CODE_NO_FILL：沒有廣告可給 */
	public static final int ERROR_CODE_NO_FILL = 3;

	private PublisherAdRequest() {
	}

	public static final class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
