// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (the maps
// client library needs the Google Play services app). This is a stand-in.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
