// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (the maps client
// library needs the Google Play services app). This is a stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
