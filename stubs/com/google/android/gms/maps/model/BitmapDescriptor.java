// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (the maps client
// library needs the Google Play services app). This is a stand-in: it keeps the drawable id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
