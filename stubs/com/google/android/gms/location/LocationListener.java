// Stand-in for Google Play services' com.google.android.gms.location.LocationListener (the client
// library needs the Google Play services app). This is a stand-in.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
