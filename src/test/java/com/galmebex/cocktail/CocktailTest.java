/*
 * Exercises the edge panel. drawPanel picks a mode in Cocktail_Setting, broadcasts a panel update
 * for the panel id, takes the repeating alarm that the update schedules, and starts
 * Cocktail_Service with that alarm's intent. It then polls the RemoteViews that
 * SlookCocktailManager holds for the panel, inflating them each round until the expected section
 * is visible and has text. The tests go through the bus, YouBike and car-park modes in turn, then
 * the location-off warning that opens the car-parking search tab.
 */
package com.galmebex.cocktail;

import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.galmebex.carparking.CarParking_Page;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** 邊緣面板：面板更新 -> 鬧鐘啟動 Cocktail_Service，依 Cocktail_Setting 選的模式畫公車 / YouBike / 停車場 */
@RunWith(RobolectricTestRunner.class)
public class CocktailTest {

	/**
	 * Panel id sent in the update broadcast and used to look up its RemoteViews. The two uses must
	 * agree.
	 */
	static final int PANEL = 7;
	Application app;

	@Before
	public void nearTaipeiMainStation() {
		app = RuntimeEnvironment.getApplication();
		// Every mode's assertions expect data near Taipei Main Station, so the location is set
		// before each test.
		locateAtTaipeiMainStation();
	}

	/** 在設定頁選模式，面板更新後由鬧鐘啟動服務，等到面板的 shownId 顯示且 textId 有字 */
	View drawPanel(int modeLayout, int shownId, int textId) throws Exception {
		Cocktail_Setting setting = Robolectric.buildActivity(Cocktail_Setting.class).setup().get();
		setting.findViewById(modeLayout).performClick();
		setting.finish();

		app.sendBroadcast(new Intent(SlookCocktailManager.ACTION_COCKTAIL_UPDATE)
				.putExtra(SlookCocktailManager.EXTRA_COCKTAIL_IDS, new int[] { PANEL }));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The update must schedule a repeating alarm every 30 minutes (30 × 60 × 1000 = 1,800,000
		// ms). Its PendingIntent carries the start intent for the service.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(30 * 60 * 1000, alarm.interval);
		Intent start = shadowOf(alarm.operation).getSavedIntent();

		// The service is built by hand from that intent and started once, instead of waiting for
		// the alarm to fire.
		ServiceController<Cocktail_Service> service = Robolectric.buildService(Cocktail_Service.class, start).create()
				.startCommand(0, 1);
		View panel = null;
		// Up to 100 rounds, each sleeping 50 ms and advancing the looper 100 ms. On timeout it
		// returns the last panel it built, or null, and the callers' assertions report the
		// failure.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			RemoteViews rv = SlookCocktailManager.getInstance(app).views.get(PANEL);
			// The RemoteViews are applied into a throwaway FrameLayout parent to get a real view
			// tree that can be queried.
			panel = rv == null ? null : rv.apply(app, new FrameLayout(app));
			if (panel != null && panel.findViewById(shownId).getVisibility() == View.VISIBLE
					&& text(panel, textId).length() > 0) {
				break;
			}
		}
		// The service is destroyed before returning, so the next drawPanel call starts a new one.
		service.destroy();
		return panel;
	}

	static String text(View panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	@Test
	public void edgePanelDrawsEachMode() throws Exception {
		// The three modes run in sequence within one test. Each drawPanel call replaces the stored
		// views for the same panel id.
		View bus = drawPanel(R.id.edge_bus_layout, R.id.bus_layout, R.id.station_name);
		assertEquals("等公車", text(bus, R.id.metro_channel));
		assertEquals(View.VISIBLE, bus.findViewById(R.id.bus_layout).getVisibility());
		assertTrue(text(bus, R.id.station_name).startsWith("臺北車站"));
		assertTrue(text(bus, R.id.bus_routeZh).length() > 0);
		assertTrue(text(bus, R.id.bus_time).length() > 0);

		View ubike = drawPanel(R.id.edge_ubike_layout, R.id.ubike_layout, R.id.station_name);
		assertEquals("YouBike", text(ubike, R.id.metro_channel));
		assertTrue(text(ubike, R.id.station_name).length() > 0);
		// The bike count must be all digits.
		assertTrue(text(ubike, R.id.ubike_bikeNum).matches("\\d+"));

		View carpark = drawPanel(R.id.edge_carpark_layout, R.id.carparking_layout, R.id.carparking_name);
		assertEquals("汽車位", text(carpark, R.id.carparking_metro_channel));
		assertEquals("臺北車站地下停車場", text(carpark, R.id.carparking_name));
		assertEquals("可停", text(carpark, R.id.carparking_parkText));
		// Car-park mode shows the count unpadded, "132", while the list page shows "0132台".
		assertEquals("132", text(carpark, R.id.carparking_parkNum));
	}

	/** 定位關閉時，停車場模式提示開啟「找停車場」：點提示開啟找車位的找停車場分頁，返回回到主頁 */
	@Test
	public void locationOffOpensParkingSearch() throws Exception {
		// With the GPS provider off before drawing, car-park mode is expected to show its warning
		// layout instead of a lot.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		View panel = drawPanel(R.id.edge_carpark_layout, R.id.location_warnLayout, R.id.location_warn_text);
		assertEquals("開啟GPS看動態，或點擊開啟「找停車場」", text(panel, R.id.location_warn_text));

		panel.findViewById(R.id.location_warnLayout).performClick();
		// The panel was inflated against the application context, so the started activity is read
		// from the application's shadow.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CarParking_Page.class.getName(), open.getComponent().getClassName());
		CarParking_Page page = Robolectric.buildActivity(CarParking_Page.class, open).setup().get();
		// The page must open on tab index 2, with the lot search layout showing.
		assertEquals(2, ((TabHost) page.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(page.findViewById(R.id.carparking_search_layout).isShown());

		page.onBackPressed();
		// Going back from a page opened from the panel must start MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
