/*
 * Robolectric tests of the bus page, each opened through the home screen's bus button. They cover
 * nearby stops with arrival times on the map tab, deleting search history, searching a route by
 * number and opening its two-direction timetable, and finding routes between two stops.
 * BusDbUpdateTest also uses the static helpers openFromHome, waitFor and text.
 */
package com.galmebex.bus;

import static com.galmebex.TestPlaces.locateAt;
import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** 等公車、查路線→路線表、找班次，皆從首頁的公車入口進入。 */
@RunWith(RobolectricTestRunner.class)
public class BusPageTest {

	/**
	 * Checks that the home screen really starts BusPage, then builds that Activity from the same
	 * Intent so its extras match a real launch.
	 */
	public static BusPage openFromHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_bus).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BusPage.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BusPage.class, intent).setup().get();
	}

	/** Runs the main looper while background tasks and the stand-in answer. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of idling the main looper and then sleeping 50 ms, about 10 seconds in
		// all, let background threads post results; the last idle and assertion make a timeout
		// fail instead of hang.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	public static String text(View row, int id) {
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyStopsWithArrivals() throws Exception {
		// The fix is set before the page opens, so it is already there on start.
		locateAtTaipeiMainStation();
		BusPage page = openFromHome();
		((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(0); // 等公車
		assertTrue(page.findViewById(R.id.maplist_layout).isShown());
		ViewPager pager = (ViewPager) page.findViewById(R.id.viewpager);
		// Each stop page's ListView is tagged with its position. The wait ends when the first row
		// of page 0 no longer reads "loading..", so arrival times have come in.
		waitFor(() -> pager.getAdapter() instanceof BusPage.CustomPagerAdapter
				&& !"loading..".equals(text(((ListView) pager.findViewWithTag(0)).getAdapter().getView(0, null, pager), R.id.Bus_EstimateTimeText)));

		assertEquals("臺北車站(忠孝)", pager.getAdapter().getPageTitle(0));
		assertEquals("北門", pager.getAdapter().getPageTitle(1));
		// A one-element array lets the callback lambda hand back the map.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// Idling runs the getMapAsync callback.
		shadowOf(Looper.getMainLooper()).idle();
		// There is one marker per stop page, titled with the stop name after "公車站:".
		assertEquals(pager.getAdapter().getCount(), map[0].markers.size());
		assertEquals("公車站:臺北車站(忠孝)", map[0].markers.get(0).getTitle());

		// 四條路線各兩個方向都停靠臺北車站(忠孝)，每列都有即時到站資訊
		ListView routes = (ListView) pager.findViewWithTag(0);
		assertEquals(8, routes.getCount());
		for (int i = 0; i < routes.getCount(); i++) {
			View row = routes.getAdapter().getView(i, null, routes);
			assertTrue(text(row, R.id.Bus_RouteZh).matches("307|262|忠孝幹線|965"));
			// Destinations begin with a tab and 往.
			assertTrue(text(row, R.id.Bus_DestinationZh).startsWith("\t往"));
			assertNotEquals("loading..", text(row, R.id.Bus_EstimateTimeText));
		}
	}

	/** 第一次定位就在預設座標 100 公尺內：仍載入附近站牌 */
	@Test
	public void firstFixNearTheStartingPointLoadsStops() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0465);
		here.setLongitude(121.5175);
		locateAt(here);
		BusPage page = openFromHome();
		((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		ViewPager pager = (ViewPager) page.findViewById(R.id.viewpager);
		// Only waits for at least one stop page, not for arrival times.
		waitFor(() -> pager.getAdapter() instanceof BusPage.CustomPagerAdapter && pager.getAdapter().getCount() > 0);
	}

	/** 刪除一筆查詢紀錄：只刪完全相同的路線代碼，重複存的也一併刪掉 */
	@Test
	public void historyDeleteRemovesOnlyThatRoute() {
		BusPage page = openFromHome();
		page.getSharedPreferences("user_feature", 0).edit().putString("bus_search_history", "(210307,10307,22965,10307)").apply();
		// Exact matching keeps 210307 even though it ends in 10307, and both copies of 10307 go,
		// so (210307,10307,22965,10307) becomes (210307,22965).
		page.deleteBusSearchHistory("10307");
		assertEquals("(210307,22965)", page.getSharedPreferences("user_feature", 0).getString("bus_search_history", ""));
	}

	@Test
	public void routeSearchOpensBothDirections() throws Exception {
		BusPage page = openFromHome();
		// The 3 key types "3" into the route search, and the action bar shows it.
		page.findViewById(R.id.Three).performClick();
		ListView list = (ListView) page.findViewById(R.id.BusSearchList);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", text(page.findViewById(R.id.actionbar_layout), R.id.actionbar_layout_bussearch_text));
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("307", text(row, R.id.BusSearcherListAdapter_RouteZh));
		assertEquals("撫遠街-板橋前站", text(row, R.id.BusSearcherListAdapter_Description));
		// The started Intent is kept and used below to build the route page.
		list.performItemClick(row, 0, 0);
		Intent result = shadowOf(page).getNextStartedActivity();

		// 查詢紀錄
		page.findViewById(R.id.Reset).performClick();
		assertEquals(1, list.getCount());
		assertEquals("307", text(list.getAdapter().getView(0, null, list), R.id.BusSearcherListAdapter_RouteZh));

		bussearchresultpage route = Robolectric.buildActivity(bussearchresultpage.class, result).setup().get();
		ViewPager pager = (ViewPager) route.findViewById(R.id.bus_list_viewpager);
		assertEquals("307", ((TextView) route.findViewById(R.id.BusRouteTitleText)).getText().toString());
		// Each direction's page is titled by where it ends: go toward 板橋前站, back toward 撫遠街.
		assertEquals("往板橋前站", pager.getAdapter().getPageTitle(0));
		assertEquals("往撫遠街", pager.getAdapter().getPageTitle(1));
		// The wait needs both the progress bar hidden and back-direction times present.
		waitFor(() -> route.findViewById(R.id.update_progressBar).getVisibility() == View.GONE && !route.BusArraylist_back_time.isEmpty());
		String[] go = { "撫遠街", "捷運善導寺站", "臺北車站(忠孝)", "北門", "捷運西門站", "板橋前站" };
		for (ListView stops : new ListView[] { route.listview1, route.listview2 }) {
			assertEquals(6, stops.getCount());
			for (int i = 0; i < 6; i++) {
				View stop = stops.getAdapter().getView(i, null, stops);
				// listview2 lists the same six stops in reverse, so at i = 0 it expects go[5],
				// 板橋前站.
				assertEquals(go[stops == route.listview1 ? i : 5 - i], text(stop, R.id.bussearchresult_listadapter_text));
				assertNotEquals("loading..", text(stop, R.id.bussearchresult_listadapter_time));
			}
		}
	}

	@Test
	public void stopToStopSearch() throws Exception {
		BusPage page = openFromHome();
		((TextView) page.findViewById(R.id.StartStopButton)).setText("北門");
		((TextView) page.findViewById(R.id.EndStopButton)).setText("善導寺");
		// The button texts were set directly above, and the search then asks the user to confirm
		// each end from a list of matching stops.
		page.findViewById(R.id.Bus_SearchButton).performClick();
		AlertDialog start = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("北門", start.getListView().getAdapter().getItem(0).toString());
		shadowOf(start).clickOnItem(0);
		AlertDialog end = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The partial name 善導寺 matches the full stop name 捷運善導寺站.
		assertEquals("捷運善導寺站", end.getListView().getAdapter().getItem(0).toString());
		shadowOf(end).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(page.findViewById(R.id.searchStopLine_Layout).isShown());
		ListView list = (ListView) page.findViewById(R.id.searchStopLine_Layout_list);
		assertEquals(2, list.getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("307", text(first, R.id.BusSearcherListAdapter_RouteZh));
		// On 307's go order 北門 is index 3 and 捷運善導寺站 is index 1, so the trip runs in its back
		// direction (回程) toward 撫遠街.
		assertEquals("回程\t\t往\t撫遠街", text(first, R.id.BusSearcherListAdapter_Description));
		assertEquals("忠孝幹線", text(list.getAdapter().getView(1, null, list), R.id.BusSearcherListAdapter_RouteZh));
	}
}
