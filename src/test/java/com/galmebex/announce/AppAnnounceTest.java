/*
 * Robolectric checks of the announcement page. It loads the "url" extra. A close link stores its
 * query and the "aId" extra in SharedPreferences and finishes the page, and any other link opens
 * the store listing.
 */
package com.galmebex.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.galmebex.metropolis.traffic.taipei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 公告頁：載入公告網址；公告頁的「下次再說」連結記下選擇並關閉，其他連結開商店頁 */
@RunWith(RobolectricTestRunner.class)
public class AppAnnounceTest {

	@Test
	public void showsTheAnnouncementAndKeepsTheCloseChoice() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AppAnnounce.class)
				.putExtra("url", "https://api7.example/apps/metro/announce/index.html").putExtra("aId", "A17");
		AppAnnounce page = Robolectric.buildActivity(AppAnnounce.class, open).setup().get();
		WebView web = (WebView) page.findViewById(R.id.announce_webview);
		// The shadow records the last URL passed to loadUrl.
		assertEquals("https://api7.example/apps/metro/announce/index.html", shadowOf(web).getLastLoadedUrl());

		// Even a link to the same announcement page that differs only by a fragment counts as
		// another link and starts the store Intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api7.example/apps/metro/announce/index.html#detail");
		assertEquals("market://details?id=com.galmebex.metropolis.traffic.taipei", shadowOf(page).getNextStartedActivity().getDataString());

		// The text after "?" is what gets stored, "days=3" here.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api7.example/apps/metro/announce/close_next_after?days=3");
		// Mode 0 is MODE_PRIVATE. The "" defaults make a missing key fail the asserts.
		SharedPreferences data = page.getSharedPreferences("AppAnnounceData", 0);
		assertEquals("days=3", data.getString("clickEvent", ""));
		assertEquals("A17", data.getString("aId", ""));
		assertTrue(page.isFinishing());
	}

	/** 「下次再說」連結沒有查詢字串：不當掉，照樣記下並關閉 */
	@Test
	public void closeLinkWithoutAQueryStillCloses() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AppAnnounce.class)
				.putExtra("url", "https://api7.example/apps/metro/announce/index.html").putExtra("aId", "A18");
		AppAnnounce page = Robolectric.buildActivity(AppAnnounce.class, open).setup().get();
		WebView web = (WebView) page.findViewById(R.id.announce_webview);
		// Only the id and the finish are checked here, since there is no query to store.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api7.example/apps/metro/announce/close_next_after");
		assertEquals("A18", page.getSharedPreferences("AppAnnounceData", 0).getString("aId", ""));
		assertTrue(page.isFinishing());
	}
}
