/*
 * Seeds the favourites database with a park, a convenience store and a high-speed-rail train, plus
 * that train's timetable row. It then opens FavoritePage with each from_Type value to check its
 * list, the heart that removes a favourite, and the row click that opens FavoriteContentWindow.
 * The open helper builds the page from an intent and idles 300 ms so the list is filled before
 * rows are read. The cursor column indexes used in the tests line up with the argument positions
 * of FavoriteSQLite.create.
 */
package com.galmebex.favorite;

import static com.galmebex.MainLooper.idleFor300ms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.hsr.HSRSQLite;
import com.galmebex.metropolis.traffic.taipei.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FavoritePage as UbikePage and HSRPage open it, and the map window a row opens. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

	private Application app;
	private FavoriteSQLite fsq;

	@Before
	public void favourites() {
		app = RuntimeEnvironment.getApplication();
		fsq = new FavoriteSQLite(app);
		// as the park, store and train hearts store them
		fsq.create("guest", 25.056460, 121.508260, null, "大同區環河北路一段(大稻埕碼頭)", null, null, null, null, null, null, null, null, null, null, null);
		fsq.create("guest", 25.04787, 121.5173, null, null, "7-ELEVEN 北車門市", "台北市中正區北平西路3號", null, null, null, null, null, null, null, null, null);
		fsq.create("guest", 0, 0, null, null, null, null, null, null, null, null, "603", null, null, null, null);
		// The timetable row for train 603 gives the HSR list its first and last times, 06:30 and
		// 08:31.
		new HSRSQLite(app).createORupdate("", "603", "06:30", "06:37", "06:46", "07:00", "07:12", "07:23", "07:34", "07:44",
				"07:54", "08:04", "08:18", "08:31", "1");
	}

	@Test
	public void listsParksStoresAndTrains() {
		ListView parks = open("Park");
		// Only the park row is listed under Park, even though three favourites were stored.
		assertEquals(1, parks.getAdapter().getCount());
		assertEquals("延平河濱公園", text(parks.getChildAt(0), R.id.Favorite_Title));
		assertEquals("大同區環河北路一段(大稻埕碼頭)", text(parks.getChildAt(0), R.id.Favorite_Location));

		ListView stores = open("ConvenienceStore");
		assertEquals("7-ELEVEN 北車門市", text(stores.getChildAt(0), R.id.Favorite_Title));
		assertEquals("台北市中正區北平西路3號", text(stores.getChildAt(0), R.id.Favorite_Location));

		ListView trains = open("HSR");
		assertEquals("603", text(trains.getChildAt(0), R.id.HSR_CarText));
		assertEquals("06:30", text(trains.getChildAt(0), R.id.HSR_StartText));
		assertEquals("08:31", text(trains.getChildAt(0), R.id.HSR_EndText));
	}

	@Test
	public void heartOnFavoritePageRemovesTheFavourite() {
		ListView parks = open("Park");
		View heart = parks.getChildAt(0).findViewById(R.id.Favorite_Love);
		// The heart is driven by raw DOWN and UP events at (0,0), not by performClick.
		heart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		heart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Cursor c = fsq.getFavoriteAll();
		boolean left = false;
		while (c.moveToNext()) left |= c.getString(4) != null;
		c.close();
		assertFalse(left);
	}

	@Test
	public void rowOpensContentWindowWithMap() {
		ListView parks = open("Park");
		FavoritePage page = (FavoritePage) parks.getContext();
		parks.performItemClick(parks.getChildAt(0), 0, 0);
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(FavoriteContentWindow.class.getName(), next.getComponent().getClassName());
		FavoriteContentWindow window = Robolectric.buildActivity(FavoriteContentWindow.class, next).setup().get();
		// 300 ms of looper time lets the window lay out its map and lists before isShown is
		// checked.
		idleFor300ms();
		View map = window.findViewById(R.id.map_layout), lists = window.findViewById(R.id.ListFrameLayout);
		assertTrue(map.isShown() && lists.isShown());
		window.findViewById(R.id.bike_down_image).performClick();   // map over the whole window
		assertFalse(lists.isShown());
		window.findViewById(R.id.bike_up_image).performClick();     // the lists back under the map
		assertTrue(map.isShown() && lists.isShown());
	}

	private ListView open(String type) {
		Intent intent = new Intent(app, FavoritePage.class).putExtra("from_Type", type);
		FavoritePage page = Robolectric.buildActivity(FavoritePage.class, intent).setup().get();
		idleFor300ms();
		return page.findViewById(R.id.favorite_listView);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
