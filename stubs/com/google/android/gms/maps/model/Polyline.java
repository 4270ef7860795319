// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (the maps client library
// needs the Google Play services app). This is a stand-in: a line kept in memory by GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;
	private final boolean visible;

	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<LatLng>(options.points);
		this.width = options.width;
		this.color = options.color;
		this.visible = options.visible;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public boolean isVisible() {
		return visible;
	}
}
