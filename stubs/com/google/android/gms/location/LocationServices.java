// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the client
// library needs the Google Play services app). This is a stand-in: FusedLocationApi hands on to
// Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
