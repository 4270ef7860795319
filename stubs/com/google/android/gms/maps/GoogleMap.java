// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the maps client library needs
// the Google Play services app). This is a stand-in: no map is drawn; markers, polylines, the
// camera, the listeners and the shown info window are kept in memory (public, so tests can read
// them and act as a user on the map). Camera moves report to the camera change listener on the
// main looper, as a map does once the camera has moved.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	public boolean myLocationEnabled = false;
	public OnMapClickListener onMapClickListener;
	public OnMarkerClickListener onMarkerClickListener;
	public OnCameraChangeListener onCameraChangeListener;
	public InfoWindowAdapter infoWindowAdapter;
	/** 目前顯示資訊視窗的標記，與 InfoWindowAdapter 給的視窗（null 表示預設視窗） */
	public Marker infoWindowMarker;
	public View infoWindowView;

	private final UiSettings uiSettings = new UiSettings();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		applyCamera(update);
	}

	public void animateCamera(CameraUpdate update) {
		applyCamera(update);
	}

	private void applyCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(
				update.target != null ? update.target : cameraPosition.target,
				update.zoom != null ? update.zoom : cameraPosition.zoom);
		final CameraPosition moved = cameraPosition;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(moved);
				}
			}
		});
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		infoWindowMarker = null;
		infoWindowView = null;
	}

	@Override
	public void showInfoWindow(Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		infoWindowMarker = marker;
		infoWindowView = null;
		if (infoWindowAdapter != null) {
			infoWindowView = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindowView == null) {
				infoWindowView = infoWindowAdapter.getInfoContents(marker);
			}
		}
	}
}
