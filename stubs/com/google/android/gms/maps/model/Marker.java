// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (the maps client library
// needs the Google Play services app). This is a stand-in: a marker kept in memory by GoogleMap;
// showInfoWindow asks the map's InfoWindowAdapter for the window's view, as a map would.
package com.google.android.gms.maps.model;

public final class Marker {

	/** 由替身 GoogleMap 接上：showInfoWindow 時要做的事 */
	public interface Owner {
		void showInfoWindow(Marker marker);
	}

	private final Owner owner;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}
}
