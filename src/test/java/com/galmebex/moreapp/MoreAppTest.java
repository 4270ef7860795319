/*
 * Opens the more-apps page from the home entry and waits for its list adapter. It checks that the
 * list has four rows, and the name, price and icon of the third row. It follows that row's price
 * button to a market link, and looks for the /更多APP analytics screen hit and a putRecode log
 * ending in success. These values arrive asynchronously, so they are polled with waitUntil rather
 * than read once.
 */
package com.galmebex.moreapp;

import static com.galmebex.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** 更多APP (由首頁「更多應用」開啟)：APP 列表來自 MoreAPP_xml 與開發者頁面的價格；開頁時記錄 GA 與 Kinesis 行為 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppTest {

	/**
	 * Reads the text of the TextView with this id under row, so rows built by the adapter can be
	 * inspected without an activity.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheAppsWithTheirPrices() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_moreapp).performClick();
		moreapppage page = Robolectric.buildActivity(moreapppage.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) page.findViewById(R.id.MoreAPPList);
		waitUntil(() -> list.getAdapter() != null);
		// 三個 Android APP 與最後的「看更多」列 (只在 App Store 的不列出)
		assertEquals(4, list.getAdapter().getCount());
		// getView(2, null, list) builds a fresh view for position 2. That same view object is
		// polled below because its name is filled in later.
		View row = list.getAdapter().getView(2, null, list);
		waitUntil(() -> text(row, R.id.tv_appName).length() > 0);   // 圖示下載後才填名稱
		assertEquals("讀書吧", text(row, R.id.tv_appName));
		assertEquals("NT$30", text(row, R.id.tv_price));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_img).getVisibility());
		View bottom = list.getAdapter().getView(3, null, list);
		assertEquals(View.VISIBLE, bottom.findViewById(R.id.moreudnapp_button_layout).getVisibility());

		// 點價格鈕到商店頁
		row.findViewById(R.id.tv_button).performClick();
		Intent store = shadowOf(page).getNextStartedActivity();
		assertEquals("market://details?id=com.galmebex.reading", store.getDataString());

		boolean screen = false;
		// Scans every recorded hit. |= keeps the flag true once any hit has the screen name
		// /更多APP.
		for (Map<String, String> hit : GoogleAnalytics.getInstance(page).hits) screen |= "/更多APP".equals(hit.get("screen"));
		assertTrue(screen);
		// The record call logs under the putRecode tag. It is polled so its network round trip can
		// finish.
		waitUntil(() -> ShadowLog.getLogsForTag("putRecode").stream().anyMatch(l -> l.msg.endsWith("success")));
	}
}
