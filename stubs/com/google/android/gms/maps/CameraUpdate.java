// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the maps client library
// needs the Google Play services app). This is a stand-in: a new target and/or a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
