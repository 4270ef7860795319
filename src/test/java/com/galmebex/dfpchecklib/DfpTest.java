package com.galmebex.dfpchecklib;

import static com.galmebex.MainLooper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.galmebex.api.PublicVariable;
import com.galmebex.hsr.HSRPage;
import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S12 廣告設定：MainActivity 下載 DFP 設定 (udnDfp.json)，設定允許時各頁的 DFP 橫幅會載入 */
@RunWith(RobolectricTestRunner.class)
public class DfpTest {

	@Test
	public void adConfigLetsThePagesLoadTheirBanners() throws Exception {
		PublicVariable.dfpAD_status = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File config = new File(main.getExternalFilesDir(null), "udnDfp.json");
		waitUntil(() -> PublicVariable.dfpAD_status);
		assertTrue(config.length() > 0);
		assertTrue(PublicVariable.dfpAD_status);

		// 首頁「高鐵」：頁面上的 DFP 橫幅送出廣告請求
		main.findViewById(R.id.home_hsr).performClick();
		HSRPage hsr = Robolectric.buildActivity(HSRPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(1, ((PublisherAdView) hsr.findViewById(R.id.hsr_adView)).loadCount);
	}
}
