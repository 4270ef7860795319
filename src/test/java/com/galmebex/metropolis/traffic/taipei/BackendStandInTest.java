package com.galmebex.metropolis.traffic.taipei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Taipei notices screen fetches its three feeds over http from the backend stand-in (hosts file + proxy settings). */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

	@Test
	public void governmentNoticesComeFromTheStandIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_government).performClick();
		WebView tc = null;
		String shown = "";
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			tc = (WebView) main.findViewById(R.id.tc_content);
			if (tc != null && !shadowOf(tc).getLastLoadDataWithBaseURL().data.contains("loading...")) {
				shown = shadowOf(tc).getLastLoadDataWithBaseURL().data;
				break;
			}
		}
		// traffic control: the stand-in's items in effect today, one <li> each
		assertTrue(shown, shown.contains("<li>凱達格蘭大道每週日06:00至12:00實施交通管制，車輛請改道行駛。</li>"));
		assertTrue(shown, shown.contains("市民大道"));
		assertTrue(shown, !shown.contains("已結束"));
		// emergency feed answers "0" today: the app shows its own "none" text and hides the section
		WebView em = (WebView) main.findViewById(R.id.em_content);
		assertEquals("暫無緊急通告資訊", shadowOf(em).getLastLoadDataWithBaseURL().data);
		assertEquals(View.GONE, main.findViewById(R.id.em_layout).getVisibility());
	}
}
