// Stand-in for Google Play services' com.google.android.gms.common.api.Api (the client library
// needs the Google Play services app). This is a stand-in: an API is only a name handed to
// GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
