/*
 * Exercises the metro map, route and station pages under Robolectric. setUp grants location
 * permissions and sets a last known GPS fix, so the map can fill its start station from location.
 * fromHome walks cover, MainActivity and a home entry, and returns the intent that entry started.
 * openMap builds mrt_mainpage from that intent. tapStation calls the page's JavaScript interface
 * the way the map's script would, and waitUntilClockStill polls for data loaded in the background.
 */
package com.galmebex.mrtmap_v2;

import static com.galmebex.MainLooper.waitUntilClockStill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.APP_CoverAnimationPage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtcalctool.MRT_Calc;
import com.galmebex.mrtmap.MRT_SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MrtTest {
	/**
	 * Set in setUp before each test. Later tests use it for system services and to open
	 * MRT_SQLite.
	 */
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Permissions are granted before any activity starts, so the map's location lookup is
		// allowed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The first test expects this point to resolve to 台北車站 as the start station.
		here.setLatitude(25.046244);   // 台北車站
		here.setLongitude(121.517532);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** 定位得到起站，地圖點選迄站，查詢路線顯示時間與票價 */
	@Test
	public void mapPicksStartAndEndAndRoutePageShowsTimeAndFares() {
		mrt_mainpage map = openMap();
		assertEquals("台北車站", text(map, R.id.StartMRTStation_btn));
		WebView web = (WebView) map.findViewById(R.id.mrtmap_webview);
		// The expected url is built with the same MRT_Calc id lookup, so the check does not
		// hard-code a station number.
		assertEquals("javascript:setLocation(" + MRT_Calc.getCurrentMRT_id("台北車站") + ")", shadowOf(web).getLastLoadedUrl());

		tapStation(map, "西門");
		assertEquals("西門", text(map, R.id.EndMRTStation_btn));
		// Only the prefix is fixed, because the call carries further arguments after the station
		// id.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:scrollToElement(" + MRT_Calc.getCurrentMRT_id("西門") + ","));

		map.findViewById(R.id.btn_search).performClick();
		Intent route = shadowOf(map).getNextStartedActivity();
		mrt_linepage page = Robolectric.buildActivity(mrt_linepage.class, route).setup().get();
		// Route data is loaded in the background, so the time label is polled until it is
		// non-empty.
		waitUntilClockStill(() -> text(page, R.id.time_count).length() > 0);
		assertEquals("2分", text(page, R.id.time_count));
		assertEquals("NT$20", text(page, R.id.mrt_ticket_normal));
		assertEquals("NT$16", text(page, R.id.mrt_ticket_easycard));
		assertEquals("NT$8", text(page, R.id.mrt_ticket_love));
		LinearLayout rows = (LinearLayout) page.findViewById(R.id.trans_content_layout);
		// Two rows are expected: the first for the start station with its direction, the second
		// for the end station.
		assertEquals(2, rows.getChildCount());
		assertEquals("台北車站", text(rows.getChildAt(0), R.id.start_title));
		assertEquals("往頂埔", text(rows.getChildAt(0), R.id.start_metro_text));
		assertEquals("西門", text(rows.getChildAt(1), R.id.end_title));
	}

	/** 起站的車站頁，周邊景點與服務資訊兩頁 */
	@Test
	public void stationPageShowsSpotsAndServices() {
		mrt_mainpage map = openMap();
		// The station page is opened only after this count is reached.
		waitUntilClockStill(() -> new MRT_SQLite(app).checkMRTSQLite_have() == 9);   // MRT_Info 已存入
		map.findViewById(R.id.btn_start_next).performClick();
		MRT_StationPage station = Robolectric.buildActivity(MRT_StationPage.class, shadowOf(map).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) station.findViewById(R.id.mrt_data_viewpager);
		waitUntilClockStill(() -> pager.getAdapter() != null);
		// Draining the looper after the adapter appears lets the pager create its pages, so the
		// list views below have adapters.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("周邊景點", pager.getAdapter().getPageTitle(0));

		ExpandableListAdapter spots = ((ExpandableListView) station.findViewById(R.id.mrt_scenic_listview)).getExpandableListAdapter();
		assertEquals("國立臺灣博物館", text(spots.getGroupView(0, false, null, pager), R.id.mrt_view_expandablelistview_title1));
		assertTrue(text(spots.getChildView(0, 0, true, null, pager), R.id.mrt_view_expandablelistview_content_textview).contains("位址：臺北市中正區襄陽路2號"));

		ExpandableListAdapter services = ((ExpandableListView) station.findViewById(R.id.mrt_serviceinfo_listview)).getExpandableListAdapter();
		assertEquals(3, services.getGroupCount());   // 車站設施 + 淡水信義線 + 板南線
		assertEquals("淡水信義線", text(services.getGroupView(1, false, null, pager), R.id.mrt_description_expandablelistview_title_textview));
		// The first child of group 2, the third group, must start with the first-train text.
		assertTrue(text(services.getChildView(2, 0, true, null, pager), R.id.mrt_description_expandablelistview_content_textview).startsWith("首班車"));
	}

	/** 離線且尚無資料時，由 mrt_defaultData.json 載入 */
	@Test
	public void offlineMapLoadsTheBundledStationData() {
		// A null active network makes the app see no connection, so it must fill the database
		// without fetching.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(mrt_mainpage.class).setup();
		waitUntilClockStill(() -> new MRT_SQLite(app).checkMRTSQLite_have() == 13);
		// getMRTStationInfo returns an int array; only elements 0 and 3 are checked here.
		int[] info = new MRT_SQLite(app).getMRTStationInfo("台北車站");
		assertEquals(1, info[0]);
		assertEquals(1, info[3]);
	}

	/** 由 app 的起始畫面進入：封面 → 首頁 → 首頁上的入口 */
	public static Intent fromHome(int entry) {
		APP_CoverAnimationPage cover = Robolectric.buildActivity(APP_CoverAnimationPage.class).setup().get();
		// Moves the clock past the cover's delay so it starts MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(cover).getNextStartedActivity()).setup().get();
		// Runs what MainActivity posted during setup before the entry is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(entry).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	mrt_mainpage openMap() {
		mrt_mainpage map = Robolectric.buildActivity(mrt_mainpage.class, fromHome(R.id.home_mrt)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	static void tapStation(mrt_mainpage map, String name) {
		WebView web = (WebView) map.findViewById(R.id.mrtmap_webview);
		// getJavascriptInterface returns the object the page registered under the name android.
		// Calling MRT_select on it does what a tap in the map's script would. Any exception is
		// rethrown unchecked, so a failed tap fails the test.
		try {
			((mrt_mainpage.JavaScriptInterface) shadowOf(web).getJavascriptInterface("android"))
					.MRT_select(MRT_Calc.getCurrentMRT_id(name));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Runs what MRT_select posted, so the station button and webview url are updated before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Object root, int id) {
		// root may be a row View or an Activity. Anything else fails the cast to Activity.
		View v = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
