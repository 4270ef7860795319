/*
 * Checks that the ad configuration MainActivity downloads controls the DFP banners. While the slot
 * is shown, the high-speed-rail page loads its banner once. After setAppSlotShown("no") changes
 * the backend configuration, a new MainActivity clears PublicVariable.dfpAD_status and the banner
 * is not loaded. The flag is static and outlives each activity, so the test resets it first, and
 * it restores the backend slot in a finally block.
 */
package com.galmebex.dfpchecklib;

import static com.galmebex.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.galmebex.api.API_Connection;
import com.galmebex.api.PublicVariable;
import com.galmebex.hsr.HSRPage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 廣告設定：MainActivity 下載 DFP 設定 (udnDfp.json)，設定允許時各頁的 DFP 橫幅會載入，關掉時不載入 */
@RunWith(RobolectricTestRunner.class)
public class DfpTest {

	@Test
	public void adConfigLetsThePagesLoadTheirBanners() throws Exception {
		// Cleared first so that the wait below can only pass after this launch sets the flag.
		PublicVariable.dfpAD_status = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The downloaded configuration is expected in the app's external files directory as
		// udnDfp.json.
		File config = new File(main.getExternalFilesDir(null), "udnDfp.json");
		waitUntil(() -> PublicVariable.dfpAD_status);
		assertTrue(config.length() > 0);
		assertTrue(PublicVariable.dfpAD_status);

		// 首頁「高鐵」：頁面上的 DFP 橫幅送出廣告請求
		main.findViewById(R.id.home_hsr).performClick();
		HSRPage hsr = Robolectric.buildActivity(HSRPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// loadCount is read from the banner view. Exactly one load is expected after the page is
		// set up.
		assertEquals(1, ((PublisherAdView) hsr.findViewById(R.id.hsr_adView)).loadCount);

		// 廣告設定把本 APP 的版位 (traffic_320_50) 改成不顯示：下次開啟後高鐵頁不載入橫幅
		setAppSlotShown("no");
		try {
			MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitUntil(() -> !PublicVariable.dfpAD_status);
			again.findViewById(R.id.home_hsr).performClick();
			hsr = Robolectric.buildActivity(HSRPage.class, shadowOf(again).getNextStartedActivity()).setup().get();
			assertEquals(0, ((PublisherAdView) hsr.findViewById(R.id.hsr_adView)).loadCount);
		} finally {
			// Restores the slot even when an assertion fails, because the backend setting outlives
			// this test.
			setAppSlotShown("yes");
		}
	}

	static void setAppSlotShown(String shown) throws Exception {
		// Sends the slot configuration as an HTTP PUT to API_Connection.DFP_Check_API.
		HttpURLConnection put = (HttpURLConnection) new URL(API_Connection.DFP_Check_API).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			// Only the shown field changes between calls, and gdn_shown stays "yes". Without
			// output, getResponseCode would still send the request, but setDoOutput is needed for
			// a body.
			out.write(("{\"tag\":\"traffic\",\"width\":320,\"height\":50,\"shown\":\"" + shown + "\",\"gdn_shown\":\"yes\"}").getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test at once.
		assertEquals(200, put.getResponseCode());
	}
}
