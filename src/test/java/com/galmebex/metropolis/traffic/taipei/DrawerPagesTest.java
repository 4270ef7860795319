/*
 * Opens MainActivity directly and clicks drawer rows by position: 1 for settings, 2 for sources
 * and 4 for about. The tests check that the sync switch refuses a guest with a toast, and that an
 * English language choice is applied after a restart through the splash. They also check that
 * source entries start call and mail intents, and that the about page shows its version, service
 * page and feedback mail. Repeated logo taps must turn ads off.
 */
package com.galmebex.metropolis.traffic.taipei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 抽屜的頁面：設定、資訊來源、關於我們 */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {

	static MainActivity openDrawerItem(int position) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		// performItemClick needs the row view, and getChildAt(position) has one because setup laid
		// out the drawer. idle then runs the page switch the click posted.
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** 訪客不能開收藏同步；語言選英文後，下次啟動套用 */
	@Test
	public void settingsSyncIsForMembersAndLanguageIsKept() {
		MainActivity main = openDrawerItem(1);
		Switch sync = (Switch) main.findViewById(R.id.sync_switch_button);
		sync.performClick();
		// As a guest, the click must leave the switch unchecked.
		assertFalse(sync.isChecked());
		assertEquals("請先登入會員才能開啟收藏同步", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.layout_language_setting_selector).performClick();
		// Item 2 of the language dialog must be English, as the label check that follows requires.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("English", ((TextView) main.findViewById(R.id.layout_language_setting_selector)).getText().toString());
		// 重新啟動：新的程序從裝置的語言 (台灣) 開始，啟動畫面套用存下的英文後交給 MainActivity
		RuntimeEnvironment.setQualifiers("zh-rTW");
		APP_CoverAnimationPage splash = Robolectric.buildActivity(APP_CoverAnimationPage.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		assertEquals("Bus", ((TextView) home.findViewById(R.id.home_bus)).getText().toString());
		ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
		List<String> rows = new ArrayList<String>();
		// Labels are collected in child order and compared as a list, so their order is checked
		// too.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			rows.add(((TextView) drawer.getChildAt(i).findViewById(R.id.drawtext)).getText().toString());
		}
		assertEquals(Arrays.asList("Home", "Settings", "Sources", "Share app", "About us"), rows);
	}

	/** 點電話撥號、點信箱寫信 */
	@Test
	public void sourcesDialOrMail() {
		MainActivity main = openDrawerItem(2);
		main.findViewById(R.id.source_bus_content).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		// Robolectric only records this intent, so asserting ACTION_CALL places no call.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02-27291181", call.getDataString());
		main.findViewById(R.id.source_ubike_content_email).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:service@youbike.com.tw", mail.getDataString());
	}

	/** 版本、服務條款頁、意見回饋信、連點圖示關掉廣告 */
	@Test
	public void aboutShowsVersionPagesMailAndAdsSwitch() {
		MainActivity main = openDrawerItem(4);
		assertEquals("版本 1.0", ((TextView) main.findViewById(R.id.about_version)).getText().toString());
		main.findViewById(R.id.about_service).performClick();
		// The expected value is the API_Connection.Service_url constant itself, so this check
		// follows whatever that constant holds.
		assertEquals(API_Connection.Service_url, shadowOf((WebView) main.findViewById(R.id.about_webview)).getLastLoadedUrl());
		main.findViewById(R.id.about_mail).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals("mailto:service@example.com", mail.getDataString());
		// The mail body must begin with the app version line.
		assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("APP版本：1.0"));

		// The logo is clicked 36 times in a row. Afterwards the latest toast must read success and
		// getAD_status must return false.
		for (int i = 0; i < 36; i++) main.findViewById(R.id.about_logo_all).performClick();
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		assertFalse(PublicVariable.getAD_status(main));
	}
}
