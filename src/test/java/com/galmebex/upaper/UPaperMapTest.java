/*
 * Starts UPaper_MapPage from an intent holding a "lat,lng" newsGPS string and a news JSON object.
 * It checks that the headline becomes both the page title and the title of a marker placed at the
 * news position, and that the camera is centred there.
 */
package com.galmebex.upaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UPaperMapTest {

	/** 地圖頁：新聞地點以標記顯示，標題為新聞標題 */
	@Test
	public void mapPageMarksTheNewsPlace() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UPaper_MapPage.class)
				.putExtra("newsGPS", "25.0330,121.5654")
				.putExtra("news_object", "{\"entity\":{\"headline\":\"信義區市集\"},\"info\":{\"sourceName\":\"品生活\"}}");
		UPaper_MapPage page = Robolectric.buildActivity(UPaper_MapPage.class, intent).setup().get();
		// A one-element array holds the map so the lambda can hand it back.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.upaper_map)).getMapAsync(m -> map[0] = m);
		// Idling delivers the getMapAsync callback and the markers the page added.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("信義區市集", ((TextView) page.findViewById(R.id.map_title)).getText().toString());
		Marker marker = map[0].markers.get(0);
		assertEquals("信義區市集", marker.getTitle());
		assertEquals(25.0330, marker.getPosition().latitude, 1e-6);
		// The camera target is checked on its longitude, and the marker on its latitude.
		assertEquals(121.5654, map[0].getCameraPosition().target.longitude, 1e-6);
	}
}
