// Stand-in for Google Play services' fused location provider
// (com.google.android.gms.location.FusedLocationProviderApi; the client library needs the Google
// Play services app). This is a stand-in: it hands on to Android's LocationManager (GPS and
// network providers), so a location set on the device reaches the app's LocationListener on the
// main looper. The last known location, if any, is delivered right after the request, as the
// fused provider does with a recent fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	/** 每個 app listener 對應一個 android.location.LocationListener 與它的 client */
	private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		removeLocationUpdates(client, listener);
		final LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		final Forwarder f = new Forwarder(client, listener, lm);
		synchronized (forwarders) {
			forwarders.put(listener, f);
		}
		client.addOnDisconnect(f);
		Location last = null;
		for (String p : PROVIDERS) {
			if (lm.getAllProviders().contains(p)) {
				lm.requestLocationUpdates(p, request.getFastestInterval(), 0f, f, Looper.getMainLooper());
				if (last == null) {
					last = lm.getLastKnownLocation(p);
				}
			}
		}
		if (last != null) {
			final Location fix = last;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					f.onLocationChanged(fix);
				}
			});
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Forwarder f;
		synchronized (forwarders) {
			f = forwarders.remove(listener);
		}
		if (f != null) {
			f.client.removeOnDisconnect(f);
			f.stop();
		}
	}

	private final class Forwarder implements android.location.LocationListener, Runnable {
		final GoogleApiClient client;
		final LocationListener listener;
		final LocationManager lm;
		volatile boolean active = true;

		Forwarder(GoogleApiClient client, LocationListener listener, LocationManager lm) {
			this.client = client;
			this.listener = listener;
			this.lm = lm;
		}

		void stop() {
			active = false;
			lm.removeUpdates(this);
		}

		/** client.disconnect() 時 */
		@Override
		public void run() {
			synchronized (forwarders) {
				if (forwarders.get(listener) == this) {
					forwarders.remove(listener);
				}
			}
			stop();
		}

		@Override
		public void onLocationChanged(Location location) {
			if (active) {
				listener.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
