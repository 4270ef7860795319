// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the maps client library needs
// the Google Play services app). This is a stand-in: the settings are only kept.
package com.google.android.gms.maps;

/**
 * Each setter only stores its flag in a public field; unlike Google Maps, no control or gesture on
 * screen changes.
 */
public final class UiSettings {

	public boolean myLocationButtonEnabled = true;
	public boolean zoomControlsEnabled = false;
	public boolean zoomGesturesEnabled = true;
	public boolean scrollGesturesEnabled = true;
	public boolean compassEnabled = true;
	public boolean rotateGesturesEnabled = true;
	public boolean tiltGesturesEnabled = true;
	public boolean mapToolbarEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
