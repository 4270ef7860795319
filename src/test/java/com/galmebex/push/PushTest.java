/*
 * Tests the push path end to end. Starting MainActivity registers for push, which the test
 * confirms through a success log line and a saved registration_id preference. push() fakes a GCM
 * RECEIVE broadcast and hands back the intent stored in the resulting notification. With an empty
 * newsid that intent opens MainActivity, which shows the message in a dialog. With a newsid it
 * targets OfferActivity and carries the id along.
 */
package com.galmebex.push;

import static com.galmebex.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.offer.OfferActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** 推播：MainActivity 向 GCM 註冊並把 registration id 送到 AWS 推播伺服器；收到推播時發出通知，點通知開啟 APP */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Looks for a substring in every message logged under the tag. It returns false when nothing
	 * was logged under that tag.
	 */
	static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	/** 推播送達 (GCM 的 RECEIVE 廣播)，等通知出現，回傳點通知會開啟的 intent */
	static Intent push(Application app, String message, String newsid) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing earlier notifications lets the wait below treat a count of exactly one as the
		// new push.
		nm.cancelAll();   // 上一則已看過
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("newsid", newsid));
		waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(message, shadowOf(n).getContentText().toString());
		// The saved intent is the one wrapped in the notification's PendingIntent, which is what a
		// tap would fire.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void registersAndATappedNotificationOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> logged("AWSPush", "AWS Push_add TAG: traffic result = success"));
		assertTrue(main.getSharedPreferences("MainActivity", 0).getString("registration_id", "").startsWith("standin-"));

		Intent tap = push(app, "信義路封閉施工，公車改道", "");
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Building MainActivity with the tapped intent stands in for the user opening the
		// notification.
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		assertEquals("信義路封閉施工，公車改道", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		tap = push(app, "本週優惠：捷運站咖啡買一送一", "10234");
		assertEquals(OfferActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("10234", tap.getStringExtra("newsid"));
	}
}
