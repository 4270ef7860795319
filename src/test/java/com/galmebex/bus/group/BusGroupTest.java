/*
 * Drives the bus favourite flow from start to finish under Robolectric. It opens the bus page from
 * home near Taipei Main Station, taps the heart on the first arrival row, ticks the default group
 * in the add-to-group dialog and confirms. It then checks the saved JSON file and the group page
 * that the my-love icon opens. Each stage moves on by idling the main looper or polling with
 * waitFor, because list rows and dialog contents fill in asynchronously. The route read from the
 * first row is carried to the last assertions, so the same route and stop must appear at every
 * stage.
 */
package com.galmebex.bus.group;

import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static com.galmebex.bus.BusPageTest.openFromHome;
import static com.galmebex.bus.BusPageTest.text;
import static com.galmebex.bus.BusPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.galmebex.bus.BusPage;
import com.galmebex.metropolis.traffic.taipei.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 等公車列表的愛心 → 加入群組對話框 → 我的最愛群組頁 */
@RunWith(RobolectricTestRunner.class)
public class BusGroupTest {

	@Test
	public void stopGoesIntoGroupPage() throws Exception {
		// The location is set before the page opens so that the first row is the stop that the
		// dialog title and the saved JSON are checked against.
		locateAtTaipeiMainStation();
		BusPage page = openFromHome();
		((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(0); // 等公車
		ViewPager pager = (ViewPager) page.findViewById(R.id.viewpager);
		// Pager pages are found by tag 0. The wait covers both cases: the page not yet built, and
		// its list still empty.
		waitFor(() -> pager.findViewWithTag(0) instanceof ListView && ((ListView) pager.findViewWithTag(0)).getChildCount() > 0);
		View row = ((ListView) pager.findViewWithTag(0)).getChildAt(0);
		String route = text(row, R.id.Bus_RouteZh);
		row.findViewById(R.id.Bus_Favorite).performClick();
		// Idling lets the click's dialog fragment be committed before it is looked up by the tag
		// "dialog".
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		// The title joins the route and the stop name with two tabs.
		assertEquals(route + "\t\t臺北車站(忠孝)", text(dialog.getWindow().getDecorView(), R.id.bus_group_title));
		ListView groups = (ListView) dialog.findViewById(R.id.bus_group_listview);
		// Exactly one group row is expected, and the next assertion requires it to be the default
		// group.
		waitFor(() -> groups.getChildCount() == 1);
		assertEquals("預設群組", text(groups.getChildAt(0), R.id.group_name));
		View love = groups.getChildAt(0).findViewById(R.id.group_love);
		// A DOWN/UP pair at (1,1) is sent instead of performClick, so the heart gets real touch
		// events. The UP event is stamped 10 ms after the DOWN.
		love.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		love.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirm writes BusGroup/bus_group.json under the app files directory. The assertion
		// message is the whole file, so a failure prints what was saved.
		String saved = new String(Files.readAllBytes(new File(page.getFilesDir(), "BusGroup/bus_group.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("\"name\":\"臺北車站(忠孝)\""));

		page.findViewById(R.id.icon_mylove).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		// The group page is built by hand from the intent that the icon click recorded, and setup
		// runs its whole start-up lifecycle.
		BusGroup_GroupPage groupPage = Robolectric.buildActivity(BusGroup_GroupPage.class, next).setup().get();
		ViewPager groupPager = (ViewPager) groupPage.findViewById(R.id.busgroup_viewpager);
		// Page 1 of the pager is expected to be selected once the adapter is set, and the next
		// line requires its title to be the default group.
		waitFor(() -> groupPager.getAdapter() != null && groupPager.getCurrentItem() == 1);
		assertEquals("預設群組", groupPager.getAdapter().getPageTitle(1).toString());
		Fragment group = groupPage.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof BusGroup_GroupFragment).findFirst().get();
		ListView items = (ListView) group.getView().findViewById(R.id.busgroup_draglistview);
		waitFor(() -> items.getCount() == 1);
		// Passing null as convertView makes the adapter inflate a fresh row, so the check does not
		// depend on a layout pass.
		View item = items.getAdapter().getView(0, null, items);
		assertEquals(route, text(item, R.id.BusGroup_RouteZh));
		assertEquals("臺北車站(忠孝)", text(item, R.id.BusGroup_stopZh));
		assertTrue(text(item, R.id.BusGroup_DestinationZh).startsWith("\t往"));
	}
}
