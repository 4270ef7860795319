/*
 * Robolectric tests of the bike page. Every test reaches UbikePage through MainActivity's home
 * tile with openFromHome, after @Before has placed the device location. The tests select tabs 1 to
 * 4 for the return reminder, parks, stores and notices, and each tab's content fills from
 * background work. waitFor therefore polls, idling the main looper between checks. Some tests set
 * up state first, such as an altered copy of ubike.db, a saved notices file, a version preference,
 * a favourite row or member preferences, and then check what the page writes back. The map is
 * reached through getMapAsync in map(), and dialogs through tapForDialog.
 */
package com.galmebex.ubike;

import static com.galmebex.TestPlaces.locateAt;
import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static com.galmebex.MainLooper.idleFor300ms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galmebex.api.API_Connection;
import com.galmebex.favorite.FavoritePage;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** YouBike page from the home screen, at Taipei Main Station, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UbikeTest {

	/**
	 * The application context, set fresh before each test and used for files, databases,
	 * preferences and started services.
	 */
	private Application app;

	@Before
	public void atTaipeiMainStation() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The location is placed before any page opens, so every distance asserted below is
		// measured from this point.
		locateAtTaipeiMainStation();
	}

	@Test
	public void stationsTabListsNearbyStationsWithLiveCounts() throws Exception {
		UbikePage page = openFromHome();
		ListView list = page.findViewById(R.id.ubike_listView);
		// Both conditions are needed: the adapter count can reach 9 before any row view is laid
		// out.
		waitFor(() -> list.getAdapter().getCount() == 9 && list.getChildCount() > 0);
		View first = list.getChildAt(0);
		assertEquals("捷運台北車站(M8出口)", text(first, R.id.Ubike_NameText));
		// The distance is shown in kilometres with one decimal place.
		assertEquals("距離0.2公里", text(first, R.id.Ubike_DistanceText));
		assertEquals("12台", text(first, R.id.Ubike_RentNumber));   // live count from UbikeDataAPI (ubike.db says 18)
		assertEquals("可還26台", text(first, R.id.Ubike_Borrow));
		assertEquals("YouBike", text(page.getWindow().getDecorView(), R.id.action_title));
		// The stations are also drawn as map markers.
		assertTrue(map(page).markers.size() > 0);
	}

	@Test
	public void stationRowDrawsWalkingRouteOnMap() throws Exception {
		UbikePage page = openFromHome();
		ListView list = page.findViewById(R.id.ubike_listView);
		waitFor(() -> list.getAdapter().getCount() == 9);
		GoogleMap map = map(page);
		// Clicking row 0 asks for a walking route from the device location to that station.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Route drawing runs in the background, so the test polls until exactly one polyline
		// appears.
		waitFor(() -> map.polylines.size() == 1);
		List<LatLng> route = map.polylines.get(0).getPoints();
		assertTrue(route.size() > 2);
		assertEquals(25.047503, route.get(0).latitude, 1e-5);              // from the user
		assertEquals(121.517532, route.get(route.size() - 1).longitude, 1e-5); // to the station
		// Once a route is drawn, the map keeps only the chosen station's marker.
		assertEquals(1, map.markers.size());
		assertEquals("捷運台北車站(M8出口)", map.markers.get(0).getTitle());
	}

	@Test
	public void refreshUpdatesEachStationInItsOwnRowAndDropsClosedOnes() throws Exception {
		// a ubike.db whose row ids are not the payload's positions, holding a station the payload no longer has
		File dbFile = app.getDatabasePath(SQLite.DB_NAME);
		dbFile.getParentFile().mkdirs();
		try (InputStream in = app.getResources().openRawResource(R.raw.ubike)) {
			Files.copy(in, dbFile.toPath());
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		// Shifting every _ID by 100 means row ids no longer match positions in the payload. An
		// update keyed on position would then change the wrong rows.
		db.execSQL("UPDATE station SET _ID = _ID + 100");
		// Row 50 is a station missing from the live payload. It is written in the table's
		// eight-column order.
		db.execSQL("INSERT INTO station VALUES (50, '已撤站', 25.05, 121.52, 10, 5, '中正區', 0)");
		db.close();

		UbikePage page = openFromHome();
		ListView list = page.findViewById(R.id.ubike_listView);
		waitFor(() -> list.getAdapter().getCount() == 9);
		db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		// Ordered by _ID, row 50 sorts before the shifted rows (101 and up, if the bundled ids
		// start at 1). Ten rows, or a first row named for the closed station, would mean it was
		// kept.
		Cursor c = db.rawQuery("SELECT name, bike FROM station ORDER BY _ID", null);
		assertEquals(9, c.getCount());
		c.moveToFirst();
		assertEquals("捷運台北車站(M8出口)", c.getString(0));
		assertEquals(12, c.getInt(1));   // the live count, not ubike.db's 18
		c.close();
		db.close();
	}

	@Test
	public void parksTabListsRiversideParks() throws Exception {
		UbikePage page = openFromHome();
		// Tab 2 is the riverside parks tab.
		tab(page, 2);
		ListView list = page.findViewById(R.id.park_listView);
		// The parks list holds 6 entries, and row 0 must be laid out before its fields are read.
		waitFor(() -> list.getAdapter().getCount() == 6 && list.getChildCount() > 0);
		assertTrue(list.isShown());
		assertEquals("河濱吹風", text(page.getWindow().getDecorView(), R.id.action_title));
		assertEquals("延平河濱公園", text(list.getChildAt(0), R.id.Park_NameText));
		assertEquals("距離1.4公里", text(list.getChildAt(0), R.id.Park_DistanceText));
	}

	@Test
	public void pannedParkPinsShowTheDistanceForFavouritesToo() throws Exception {
		// Saves a favourite at the Dadaocheng pier coordinates whose address text matches the one
		// expected in the park snippet below. The trailing nulls leave the other columns empty.
		new FavoriteSQLite(app).create("guest", 25.056460, 121.508260, null, "大同區環河北路一段(大稻埕碼頭)", null, null, null, null, null, null, null, null, null, null, null);
		Location dadaocheng = new Location(LocationManager.GPS_PROVIDER);   // far enough from the page's starting point to be taken
		dadaocheng.setLatitude(25.0600);
		dadaocheng.setLongitude(121.5100);
		// Moves the device to Dadaocheng before the page opens.
		locateAt(dadaocheng);
		UbikePage page = openFromHome();
		tab(page, 2);
		GoogleMap map = map(page);
		// Pans the camera back toward the main station. The idle that follows lets the page redraw
		// park pins for the new view.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.0478, 121.5170)));
		idleFor300ms();
		Marker yanping = map.markers.stream().filter(m -> m.getTitle().equals("公園名稱：延平河濱公園")).findFirst().get();
		// The snippet has a location line and a distance line separated by CRLF. The distance line
		// must still appear for the pin whose location matches the favourite.
		assertEquals("地點：大同區環河北路一段(大稻埕碼頭)\r\n距離：0.4公里", yanping.getSnippet());
	}

	@Test
	public void storesTabListsConvenienceStoresNearby() throws Exception {
		UbikePage page = openFromHome();
		// Tab 3 is the convenience store tab.
		tab(page, 3);
		ListView list = page.findViewById(R.id.ConvenienceStore_listView);
		waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
		assertEquals("7-ELEVEN 北車門市", text(list.getChildAt(0), R.id.ConvenienceStore_NameText));
		assertEquals("台北市中正區北平西路3號", text(list.getChildAt(0), R.id.ConvenienceStore_LocationText));
		// Distances under a kilometre are shown in metres with one decimal place.
		assertEquals("距離148.7公尺", text(list.getChildAt(0), R.id.ConvenienceStore_DistanceText));
		// Every listed store also has its own marker on the map.
		assertEquals(list.getAdapter().getCount(), map(page).markers.size());
	}

	@Test
	public void noticesTabShowsNoticesFromApiAndKeepsThem() throws Exception {
		UbikePage page = openFromHome();
		// Tab 4 is the notices tab.
		tab(page, 4);
		ListView list = page.findViewById(R.id.ubike_attention_listview);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		assertTrue(list.isShown());
		// The weight ordering is what puts this notice in row 0.
		assertEquals("YouBike 系統維護公告", text(list.getChildAt(0), R.id.attention_title));   // newest from the API, sorted by weight
		assertEquals("更新日期：2016.07.05", text(list.getChildAt(0), R.id.attention_updatedate));
		// The downloaded notices are kept in app-private storage as ubike_attention.json.
		assertTrue(app.getFileStreamPath("ubike_attention.json").exists());
	}

	@Test
	public void failedNoticesDownloadKeepsTheSavedNoticesAndTheOldVersion() throws Exception {
		// A saved notices file holding a single entry. The failed download must leave it
		// unchanged.
		byte[] saved = "[{\"title\":\"租借費率\",\"weight\":1}]".getBytes("UTF-8");
		Files.write(app.getFileStreamPath("ubike_attention.json").toPath(), saved);
		String served = API_Connection.Ubike_AttentionData;
		// Points the notices URL at a file that does not exist, so the download fails. The static
		// field is shared by all tests, so finally restores it.
		API_Connection.Ubike_AttentionData = served.replace("ubike_attention.json", "missing.json");
		try {
			UbikePage page = openFromHome();
			tab(page, 4);
			// A failed download adds no row to poll for, so the test waits until the AsyncTask
			// pool has no active or queued work.
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
			idleFor300ms();
		} finally {
			API_Connection.Ubike_AttentionData = served;
		}
		assertEquals(new String(saved, "UTF-8"), new String(Files.readAllBytes(app.getFileStreamPath("ubike_attention.json").toPath()), "UTF-8"));
		// After a failed download, no notices version is saved, so a later start will try the
		// download again.
		assertFalse(app.getSharedPreferences("UpdateVersion", 0).contains("Traffic_ubike_attention"));
	}

	@Test
	public void noticesFallBackToBundledAssetWhenVersionUnchanged() throws Exception {
		// Stores version 1 before opening. The page then lists the three bundled notices instead
		// of downloaded ones.
		app.getSharedPreferences("UpdateVersion", 0).edit().putInt("Traffic_ubike_attention", 1).commit();
		UbikePage page = openFromHome();
		tab(page, 4);
		ListView list = page.findViewById(R.id.ubike_attention_listview);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("租借費率", text(list.getChildAt(0), R.id.attention_title));
		assertEquals("租借方式", text(list.getChildAt(1), R.id.attention_title));
	}

	@Test
	public void returnReminderCountsDownAndNotifies() throws Exception {
		UbikePage page = openFromHome();
		// Tab 1 is the return reminder tab.
		tab(page, 1);
		assertTrue(page.findViewById(R.id.time_layout).isShown());
		Calendar target = Calendar.getInstance();
		target.add(Calendar.MINUTE, 3); // 3 分鐘後 (設定前跨過整分時是 2 分鐘多)
		DatePickerDialog date = (DatePickerDialog) tapForDialog(page, R.id.setDate, UbikePage.DATE_DIALOG_ID);
		date.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TimePickerDialog time = (TimePickerDialog) tapForDialog(page, R.id.setTime, UbikePage.TIME_PICKER_DIALOG);
		time.updateTime(target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView countdown = page.findViewById(R.id.bike_rentTimeNumber);
		// The countdown reads HH:MM:SS with one to three minutes left, because the picked minute
		// drops the seconds.
		assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("00:0[123]:\\d\\d"));

		// Starting the reminder turns the button into a reset button and starts
		// Ubike_Recorder_Service.
		page.findViewById(R.id.bike_startRecorder).performClick();
		assertEquals("重新設定", text(page.getWindow().getDecorView(), R.id.bike_startRecorder));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Ubike_Recorder_Service.class.getName(), started.getComponent().getClassName());
		// The bounds follow from the dropped seconds. Set at 10:00:40 with a target of 10:03, the
		// extra is about 140000 ms. The upper bound of 180001 allows for a start exactly on the
		// minute.
		long millis = started.getLongExtra("time", 0);
		assertTrue(millis > 60000 && millis <= 180001);
		// Robolectric only records service starts, so the service is created and given its start
		// command by hand.
		Robolectric.buildService(Ubike_Recorder_Service.class, started).create().startCommand(0, 1);

		// Advances the looper's clock 2 s past the target so the countdown reaches zero and the
		// notification is posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 2000));
		assertEquals("00:00:00", countdown.getText().toString());
		assertEquals("開始借車", text(page.getWindow().getDecorView(), R.id.bike_startRecorder));
		// The reminder notification is posted with id 0, and tapping it opens UbikePage.
		android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("您設定的還車時間已到，請盡快還車！", shadowOf(n).getContentText().toString());
		assertEquals(UbikePage.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pastReturnTimeIsRejectedAndTheReminderKeepsItsTarget() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is about noon, so an hour ago is still today
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			UbikePage page = openFromHome();
			tab(page, 1);
			Calendar past = Calendar.getInstance();
			past.add(Calendar.HOUR_OF_DAY, -1);
			TimePickerDialog time = (TimePickerDialog) tapForDialog(page, R.id.setTime, UbikePage.TIME_PICKER_DIALOG);
			time.updateTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			page.findViewById(R.id.bike_startRecorder).performClick();
			long millis = shadowOf(app).getNextStartedService().getLongExtra("time", 0);
			// The past time is rejected, so the service gets the default reminder length. The
			// lower bound leaves room for time spent during the test.
			assertTrue(String.valueOf(millis), millis > 25 * 60000 && millis <= 30 * 60000 + 1);   // the 30 minutes set on opening
		} finally {
			// The default zone is shared by the whole JVM, so it is restored even if an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void heartPutsStationInFavoritesSyncsAndFavoritePageListsIt() throws Exception {
		// A member id with sync turned on makes adding a favourite contact the server.
		app.getSharedPreferences("MemberID", 0).edit().putString("userid", "100001").commit();
		app.getSharedPreferences("sync_select", 0).edit().putString("sync_select", "on").commit();
		UbikePage page = openFromHome();
		ListView list = page.findViewById(R.id.ubike_listView);
		waitFor(() -> list.getAdapter().getCount() == 9 && list.getChildCount() > 0);
		View heart = list.getChildAt(0).findViewById(R.id.Ubike_Favorite);
		// The heart is driven with a down and up touch pair rather than performClick.
		heart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		heart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// the sync posts the new favourite and then takes the member's whole list from the server
		FavoriteSQLite fsq = new FavoriteSQLite(app);
		// Column 9 gets a value that only the server's copy of the list has, so its presence shows
		// the sync finished.
		waitFor(() -> column(fsq, 9).contains("臺北車站(忠孝)"));
		assertTrue(column(fsq, 3).contains("捷運台北車站(M8出口)"));

		page.findViewById(R.id.icon_mylove).performClick();
		Intent favorite = shadowOf(page).getNextStartedActivity();
		assertEquals(FavoritePage.class.getName(), favorite.getComponent().getClassName());
		// The favourites page is opened filtered to the bike type, and it shows only the station
		// added here.
		assertEquals("Ubike", favorite.getStringExtra("from_Type"));
		FavoritePage favorites = Robolectric.buildActivity(FavoritePage.class, favorite).setup().get();
		ListView rows = favorites.findViewById(R.id.favorite_listView);
		idleFor300ms();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("捷運台北車站(M8出口)", text(rows.getChildAt(0), R.id.Favorite_Title));
	}

	// ---- helpers ----

	private UbikePage openFromHome() {
		// Idling after setup lets the home screen finish posted work before its bike tile is
		// clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor300ms();
		main.findViewById(R.id.home_ubike).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails straight away if the tile opened anything other than UbikePage.
		assertEquals(UbikePage.class.getName(), intent.getComponent().getClassName());
		UbikePage page = Robolectric.buildActivity(UbikePage.class, intent).setup().get();
		idleFor300ms();
		return page;
	}

	/** A tap on a tab (Robolectric's TabHost keeps no tab views: select it as the tap does). */
	private static void tab(UbikePage page, int index) {
		((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Lets the tab's posted loads and layout run before the caller looks up its views.
		idleFor300ms();
	}

	/**
	 * Taps a field that calls showDialog(id). Robolectric's showDialog only records the id and asks
	 * onCreateDialog(int), so the dialog is made as Activity.showDialog(id) does on a device.
	 */
	private static Dialog tapForDialog(UbikePage page, int field, int id) {
		page.findViewById(field).performClick();
		// Confirms the click asked for this dialog id before the dialog is built by hand.
		assertEquals(Integer.valueOf(id), shadowOf(page).getLastShownDialogId());
		Dialog dialog = page.onCreateDialog(id, null);
		// onPrepareDialog fills the dialog with the page's current values before it is shown.
		page.onPrepareDialog(id, dialog, null);
		dialog.show();
		idleFor300ms();
		return dialog;
	}

	private static GoogleMap map(UbikePage page) {
		// A one-element array lets the lambda store the map, since a captured local variable
		// cannot be reassigned.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// The map callback is delivered on the main looper. If the idle does not deliver it, null
		// is returned.
		idleFor300ms();
		return map[0];
	}

	private static List<String> column(FavoriteSQLite fsq, int column) {
		List<String> values = new java.util.ArrayList<String>();
		Cursor c = fsq.getFavoriteAll();
		while (c.moveToNext()) values.add(c.getString(column));
		c.close();
		return values;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Lets background tasks (real threads) finish and their results reach the main looper. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Tests fail after 20 seconds of real time rather than hanging.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("timed out");
			// The idle advances the looper's clock by 100 ms, and the sleep gives background
			// threads real time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
