/*
 * Tests the high-speed-rail page. One test sets stations and a time through the page's dialogs,
 * opens the booking link, searches, checks the results from 08:00, saves the first train with its
 * heart and follows the favourites icon. The other cuts the network and expects the bundled
 * timetable to load. Both tests treat a log entry under the HSRPage tag as the sign that the
 * timetable is stored, and wait for it with waitUntilClockStill. pickStation clicks a station
 * button and picks an index from the dialog that opens.
 */
package com.galmebex.hsr;

import static com.galmebex.MainLooper.waitUntilClockStill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.favorite.FavoritePage;
import com.galmebex.favorite.FavoriteSQLite;
import com.galmebex.metropolis.traffic.taipei.R;
import com.galmebex.mrtmap_v2.MrtTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class HsrTest {

	/** 台北 → 台中 from 08:00 lists the trains of the backend's timetable; a heart keeps one. */
	@Test
	public void searchListsTrainsBetweenTwoStationsFromATimeOfDay() {
		// The page is built from the intent that MrtTest.fromHome returns for the home_hsr entry.
		HSRPage page = Robolectric.buildActivity(HSRPage.class, MrtTest.fromHome(R.id.home_hsr)).setup().get();
		waitUntilClockStill(() -> !ShadowLog.getLogsForTag("HSRPage").isEmpty());   // timetable stored

		// Start index 6 and end index 1 are picked and then swapped, so the swap button is checked
		// as well.
		pickStation(page, R.id.StartStation, 6);   // 台中
		pickStation(page, R.id.EndStation, 1);     // 台北
		page.findViewById(R.id.ChangeButton).performClick();   // 對調：台北 → 台中
		page.findViewById(R.id.Time_TimeText).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((HSRPage.timePickerFragment) page.getSupportFragmentManager().findFragmentByTag("TimePicker"))
				.onTimeSet(null, 8, 0);
		assertEquals("台北站", ((TextView) page.findViewById(R.id.StartStation)).getText().toString());
		assertEquals("台中站", ((TextView) page.findViewById(R.id.EndStation)).getText().toString());

		page.findViewById(R.id.WebButton).performClick();   // 前往高鐵訂票
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

		page.findViewById(R.id.SearchButton).performClick();
		Intent search = shadowOf(page).getNextStartedActivity();
		hsrresultpage result = Robolectric.buildActivity(hsrresultpage.class, search).setup().get();
		ListView list = (ListView) result.findViewById(R.id.HSR_Result_ListView);
		assertTrue(list.getAdapter().getCount() > 0);
		boolean found621 = false;
		// Every train must have getSchedule_1 at or after "08:00", and getSchedule_6 must not be
		// "-". The comparison works on text because HH:mm is zero-padded: "09:27" compares greater
		// than "08:00".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			HSR_Model train = (HSR_Model) list.getAdapter().getItem(i);
			assertTrue(train.getSchedule_1().compareTo("08:00") >= 0);
			assertTrue(!train.getSchedule_6().equals("-"));
			// Train 621 must be present with 09:27 and 10:24, which pins down which columns hold
			// the start and end times.
			if (train.getCar_No().equals("621")) {
				found621 = true;
				assertEquals("09:27", train.getSchedule_1());
				assertEquals("10:24", train.getSchedule_6());
			}
		}
		assertTrue(found621);

		// 愛心: 第一班車加入最愛
		View row = list.getAdapter().getView(0, null, list);
		String car = ((TextView) row.findViewById(R.id.HSR_CarText)).getText().toString();
		View heart = row.findViewById(R.id.HSR_Love);
		// DOWN then UP, both stamped with the current uptime, make a tap for the heart's touch
		// handling.
		heart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		heart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		// The heart's drawable switching to btn_love02 shows that the heart changed state.
		assertEquals(R.drawable.btn_love02, shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId());
		Cursor saved = new FavoriteSQLite(result).getFavoriteAll();
		boolean kept = false;
		while (saved.moveToNext()) kept |= car.equals(saved.getString(11));
		saved.close();
		assertTrue(kept);

		// 我的最愛入口
		page.findViewById(R.id.hsr_icon_mylove).performClick();
		Intent favourites = shadowOf(page).getNextStartedActivity();
		assertEquals(FavoritePage.class.getName(), favourites.getComponent().getClassName());
		// The from_Type extra "HSR" makes the favourites page list trains.
		assertEquals("HSR", favourites.getStringExtra("from_Type"));
	}

	/** 離線且尚無時刻表時，由 hsr_defaultData 的北上、南下兩檔載入 */
	@Test
	public void offlineTimetableComesFromTheBundledFiles() {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the page treat the device as offline before it starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HSRPage.class).setup();
		waitUntilClockStill(() -> !ShadowLog.getLogsForTag("HSRPage").isEmpty());
		// Twelve timetable rows are expected from the northbound and southbound files together.
		assertEquals(12, new HSRSQLite(app).getHSRAll().getCount());
	}

	private static void pickStation(HSRPage page, int button, int index) {
		page.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// The inflated row is clicked with index as both position and id. The idle that follows
		// runs the click handling before the next step.
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
