/*
 * Robolectric checks of the bus database update that runs when the bus page opens. One test seeds
 * an old bus.db holding only route 307, waits for the newer download, and checks that search
 * results come from it. The other points the download at a missing file and expects a failure
 * notification with no version saved.
 */
package com.galmebex.bus;

import static com.galmebex.bus.BusPageTest.openFromHome;
import static com.galmebex.bus.BusPageTest.text;
import static com.galmebex.bus.BusPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.galmebex.api.API_Connection;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 公車頁開啟時檢查 Traffic_stop 版本，下載新的 bus.db 取代舊的 */
@RunWith(RobolectricTestRunner.class)
public class BusDbUpdateTest {

	@Test
	public void newerBusDbReplacesTheOldOne() throws Exception {
		// 舊版 (版本 1) 的 bus.db 只有 307
		Application app = RuntimeEnvironment.getApplication();
		// getDatabasePath puts the seed where the app's helper will open it; in a fresh test app
		// its folder may not exist yet.
		File dbFile = app.getDatabasePath("bus.db");
		dbFile.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		old.execSQL("CREATE TABLE bus_route (routeID TEXT, city TEXT, routeZh TEXT, departureZh TEXT, destinationZh TEXT, pathAttributeId TEXT, pathAttributeZh TEXT)");
		old.execSQL("CREATE TABLE bus_stop (stopID TEXT, routeID TEXT, goBack TEXT, SeqNo INTEGER, stopZh TEXT, Lat REAL, Lon REAL, city TEXT)");
		old.execSQL("INSERT INTO bus_route VALUES ('10307', '10', '307', '撫遠街', '板橋前站', '10307', '307')");
		old.close();

		BusPage page = openFromHome();
		// A missing Traffic_stop counts as version 1. The wait ends once version 2 is saved, the
		// downloaded copy in the files folder is gone, and route 22965 can be read.
		waitFor(() -> app.getSharedPreferences("UpdateVersion", 0).getInt("Traffic_stop", 1) == 2
				&& !new File(app.getFilesDir(), "bus.db").exists() && page.dbHelper.getRouteDetail("22965") != null);

		// Key 9 matches 965 but not 307, so a single row proves the new database is in use.
		page.findViewById(R.id.Nine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) page.findViewById(R.id.BusSearchList);
		assertEquals(1, list.getCount());
		assertEquals("965", text(list.getAdapter().getView(0, null, list), R.id.BusSearcherListAdapter_RouteZh));
	}

	@Test
	public void failedDownloadSaysSoAndLeavesTheVersionToRetry() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String served = API_Connection.BusDB_URL;
		// BusDB_URL is a static field that every test shares, so the finally block restores it.
		API_Connection.BusDB_URL = served.replace("bus0525.db", "missing.db");
		try {
			openFromHome();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> shadowOf(nm).getAllNotifications().stream()
					.anyMatch(n -> "公車資料庫 下載失敗".equals(n.extras.getString(Notification.EXTRA_TITLE))));
			// With no saved version, the next opening of the page tries the download again.
			assertFalse(app.getSharedPreferences("UpdateVersion", 0).contains("Traffic_stop"));
		} finally {
			API_Connection.BusDB_URL = served;
		}
	}
}
