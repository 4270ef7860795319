/*
 * Tests the car-parking finder. Each test opens CarParking_Page through the home screen's entry
 * via openPage, which polls until the lot list has rows and the progress view is no longer
 * visible. It then checks list rows, map markers, the details page or the favourites page. The
 * location is Taipei Main Station by default through @Before; single tests deny location
 * permission or move the device to Banqiao before opening. Rows are read with row, which inflates
 * a fresh adapter view instead of relying on laid-out children, so positions off screen can be
 * read as well.
 */
package com.galmebex.carparking;

import static com.galmebex.TestPlaces.banqiao;
import static com.galmebex.TestPlaces.locateAt;
import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 找車位 (位置在臺北車站附近，剩餘車位來自後端替身)、停車場資訊、我的最愛 */
@RunWith(RobolectricTestRunner.class)
public class CarParkingTest {

	@Before
	public void nearTaipeiMainStation() {
		// This runs before each test. A test that calls locateAt afterwards replaces this
		// location, as long as it does so before openPage.
		locateAtTaipeiMainStation();
	}

	/** 由首頁的「停車」入口開啟 (啟動頁之後的 MainActivity)，等到列表有停車場、查詢結束 */
	CarParking_Page openPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling after setup lets the home screen finish its start-up work before its parking
		// entry is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.home_carparking).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// This fails early if the entry starts any other screen, instead of building the page from
		// a wrong intent.
		assertEquals(CarParking_Page.class.getName(), open.getComponent().getClassName());
		CarParking_Page page = Robolectric.buildActivity(CarParking_Page.class, open).setup().get();
		ListView list = (ListView) page.findViewById(R.id.carparking_listView);
		// Polls up to 200 times at 50 ms each, about 10 s, and stops once the adapter exists, has
		// rows and the progress view is hidden. On timeout it still returns the page, and the
		// callers' assertions report the failure.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0
				|| page.carparking_progress.getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page;
	}

	static String row(ListView list, int position, int id) {
		// Passing null as convertView inflates a new view for the position, so any row can be read
		// whether or not it is on screen.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 附近停車場依距離排列，列表與地圖顯示即時剩餘車位；大型車停車場 (-6) 不列出 */
	@Test
	public void nearbyLotsWithFreeSpaces() throws Exception {
		CarParking_Page page = openPage();
		ListView list = (ListView) page.findViewById(R.id.carparking_listView);
		// Five car lots are expected after the filtering described above.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("臺北車站地下停車場", row(list, 0, R.id.CarParking_Title));
		// Free spaces are shown zero-padded to four digits: 132 becomes "0132台".
		assertEquals("0132台", row(list, 0, R.id.CarParking_Number));
		assertEquals("距離0公里", row(list, 0, R.id.CarParking_DistanceText)); // 由裝置位置算，不是預設座標
		assertEquals("京站停車場", row(list, 1, R.id.CarParking_Title));
		assertEquals("0045台", row(list, 1, R.id.CarParking_Number));
		// Row 2 is a lot without live data, so its no-info view is visible with "查無資訊" instead of
		// a count.
		View closed = list.getAdapter().getView(2, null, list);
		assertEquals(View.VISIBLE, closed.findViewById(R.id.CarParking_noinfo).getVisibility());
		assertEquals("查無資訊", ((TextView) closed.findViewById(R.id.CarParking_noinfo)).getText().toString());

		// The one-element array lets the callback hand the map out of the lambda. getMapAsync's
		// callback has run after the looper is idled.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, map[0].markers.size());
		// One marker is expected per listed lot. The marker snippet shows the count unpadded: 132
		// becomes "可停132台".
		assertEquals("可停132台", map[0].markers.get(0).getSnippet());

		// 機車位分頁 (Robolectric 的 TabHost 沒有標籤 View，以 setCurrentTab 切換)
		((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The motorcycle tab reuses the same ListView and its adapter now reports four rows.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("臺北車站北側機車停車場", row(list, 0, R.id.CarParking_Title));
		assertEquals("0350台", row(list, 0, R.id.CarParking_Number));
	}

	/** 不允許定位：地圖仍在預設座標 (臺北車站) 標出附近停車場 */
	@Test
	public void lotsOnTheMapWithoutLocationPermission() throws Exception {
		// Denying both fine and coarse location before opening leaves the page on its default
		// coordinates.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		CarParking_Page page = openPage();
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		// The marker count matches the located case because the default point is the same station.
		assertEquals(5, map[0].markers.size());
	}

	/** 裝置在板橋 (離預設座標很遠)：第一次定位時預設座標的查詢還在跑，列表仍換成板橋的停車場，距離由裝置算 */
	@Test
	public void lotsAroundTheDeviceInBanqiao() throws Exception {
		// This must come before openPage so that the page starts with the device in Banqiao.
		locateAt(banqiao());
		ListView list = (ListView) openPage().findViewById(R.id.carparking_listView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("板橋車站地下停車場", row(list, 0, R.id.CarParking_Title));
		// The 0.3 km distance is measured from the device in Banqiao, not from the default point.
		assertEquals("距離0.3公里", row(list, 0, R.id.CarParking_DistanceText));
		assertEquals("0210台", row(list, 0, R.id.CarParking_Number));
	}

	/** 點選停車場開啟停車場資訊 */
	@Test
	public void lotOpensItsDetails() throws Exception {
		CarParking_Page page = openPage();
		ListView list = (ListView) page.findViewById(R.id.carparking_listView);
		// Position 1 is 京站停車場, the same row that nearbyLotsWithFreeSpaces checks. Its details page
		// must show that lot's name, address and totals.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(CarParking_ContentPage.class.getName(), next.getComponent().getClassName());

		CarParking_ContentPage content = Robolectric.buildActivity(CarParking_ContentPage.class, next).setup().get();
		assertEquals("京站停車場", ((TextView) content.findViewById(R.id.carparking_content_name)).getText().toString());
		assertEquals("地址：臺北市大同區承德路一段1號",
				((TextView) content.findViewById(R.id.carparking_content_address)).getText().toString());
		// The totals line separates car and motorcycle counts with a full-width space.
		assertEquals("汽車 370 格　機車 300 格",
				((TextView) content.findViewById(R.id.carparking_content_total)).getText().toString());
	}

	/** 按愛心後，我的最愛列出該停車場 */
	@Test
	public void heartShowsOnLovePage() throws Exception {
		CarParking_Page page = openPage();
		ListView list = (ListView) page.findViewById(R.id.carparking_listView);
		// The heart is clicked on a freshly inflated view of row 1. The love page must then list
		// the lot from its own data, not from this view.
		list.getAdapter().getView(1, null, list).findViewById(R.id.CarParking_Favorite).performClick();
		page.findViewById(R.id.icon_mylove).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(CarParking_LovePage.class.getName(), next.getComponent().getClassName());

		CarParking_LovePage love = Robolectric.buildActivity(CarParking_LovePage.class, next).setup().get();
		ListView loveList = (ListView) love.findViewById(R.id.cars_love_listView);
		assertEquals(1, loveList.getAdapter().getCount());
		assertEquals("京站停車場", row(loveList, 0, R.id.CarParking_Name));
		// The area column joins the city and the district with a tab.
		assertEquals("臺北市\t大同區", row(loveList, 0, R.id.CarParking_Area));
	}
}
