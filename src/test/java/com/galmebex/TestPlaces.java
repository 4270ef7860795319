package com.galmebex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

/** Where the tests put the device. */
public final class TestPlaces {

	private TestPlaces() {
	}

	/** A GPS fix in front of Taipei Main Station (no time set). */
	public static Location taipeiMainStation() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0478);
		here.setLongitude(121.5170);
		return here;
	}

	/**
	 * 在臺北車站前 (距預設座標 100 公尺以上才會載入站牌): location permissions granted, the GPS
	 * provider on, and its last known location a fix taken now at {@link #taipeiMainStation()}.
	 */
	public static void locateAtTaipeiMainStation() {
		locateAt(taipeiMainStation());
	}

	/** A GPS fix in front of New Taipei City Hall, Banqiao (about 7 km from Taipei Main Station; no time set). */
	public static Location banqiao() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0120);
		here.setLongitude(121.4650);
		return here;
	}

	/** As {@link #locateAtTaipeiMainStation()}, with the last known location a fix taken now at {@code here}. */
	public static void locateAt(Location here) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}
}
