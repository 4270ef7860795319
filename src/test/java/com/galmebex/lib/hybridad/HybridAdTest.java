/*
 * Exercises the hybrid ad library against the backend's ad API under Robolectric.
 * ShadowLoadingWebView replaces WebView so that loaded URLs, response status and link clicks can
 * be read back. The first test finds the banner in row 2 of the car-parking list, waits for it to
 * load and follows its click into InAppBrowserActivity. The other tests build the float,
 * interstitial, page and native ads directly on a bare host Activity: each sets a unit id, device
 * id and listener, calls loadAd and waits for the "loaded" event. Listeners append to the shared
 * events list, and its last element is checked after an action.
 */
package com.galmebex.lib.hybridad;

import static com.galmebex.TestPlaces.locateAtTaipeiMainStation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.carparking.CarParking_Page;
import com.galmebex.lib.hybridad.adview.UdnHybridAdView;
import com.galmebex.lib.hybridad.inappbrowser.InAppBrowserActivity;

import com.galmebex.lib.hybridad.floatad.UdnHybridAdFloat;
import com.galmebex.lib.hybridad.floatad.UdnHybridAdFloatListener;
import com.galmebex.lib.hybridad.floatad.UdnHybridFloatButtonView;
import com.galmebex.lib.hybridad.floatad.UdnHybridFloatMainView;
import com.galmebex.lib.hybridad.interstitial.InterstitialActivity;
import com.galmebex.lib.hybridad.interstitial.UdnHybridAdInterstitial;
import com.galmebex.lib.hybridad.interstitial.UdnHybridAdInterstitialListener;
import com.galmebex.lib.hybridad.nativead.UdnHybridAdNative;
import com.galmebex.lib.hybridad.nativead.UdnHybridAdNativeListener;
import com.galmebex.lib.hybridad.pagead.UdnHybridAdPage;
import com.galmebex.lib.hybridad.pagead.UdnHybridAdPageListener;
import com.galmebex.metropolis.traffic.taipei.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The banner in an app list (row 2 of 找車位, material position 85) and the in-app browser its click
 * opens; then the float, interstitial, page and native ads, each through its own public calls (the app
 * calls none of them). All against the backend stand-in's ad API (AdApi).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class HybridAdTest {
	/**
	 * One device id used for all four ads that are built directly.
	 */
	private static final String DEVICE = "robolectric-device";
	/**
	 * Prefix of every creative URL the ad API returns. Landing links use /landing/ on the same
	 * host instead.
	 */
	private static final String AD = "https://ad-api.example/creative/";
	/**
	 * A plain Activity rebuilt before each test. It hosts the ad views and starts the activities
	 * the ads open.
	 */
	private Activity host;
	/** What the ad's listener heard, in order. */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bannerInAListRowLoadsAndItsClickOpensTheBrowser() throws Exception {
		locateAtTaipeiMainStation();
		// 找車位 from the home screen; its list of nearby lots carries the banner in row 2
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(com.galmebex.metropolis.traffic.taipei.R.id.home_carparking).performClick();
		CarParking_Page page = Robolectric.buildActivity(CarParking_Page.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) page.findViewById(com.galmebex.metropolis.traffic.taipei.R.id.carparking_listView);
		// More than two rows are needed for position 2 to exist.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// Scrolling to row 2 makes it the first visible child, and banner relies on that.
		list.setSelection(2);
		waitFor(() -> list.getFirstVisiblePosition() == 2 && banner(list).getChildCount() > 0);

		UdnHybridAdView banner = banner(list);
		WebView ad = (WebView) banner.getChildAt(0);
		// The isShown check on the WebView follows this wait for the banner to report it is
		// loaded.
		waitFor(banner::isLoaded);
		assertTrue(ad.isShown());
		// The creative URL is the AD prefix followed by a "banner_" material name.
		assertTrue(loading(ad).getLastLoadedUrl().startsWith(AD + "banner_"));
		assertEquals(200, loading(ad).status);
		assertEquals("交通列表橫幅", banner.getUdnAdMetaData().getAdName());

		// a tap on the ad opens its landing page in the in-app browser
		String link = loading(ad).clickLink();
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), opened.getComponent().getClassName());
		InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) browser.findViewById(R.id.wvWebView);
		assertEquals(link, loading(web).getLastLoadedUrl());
		// The served material is one of two, and the browser title depends on which one was
		// served.
		assertEquals(banner.getUdnAdMetaData().getMaterialName().equals("banner_mrt_pass") ? "捷運一日票 週末 8 折" : "YouBike 信義區 5 個新站啟用",
				((TextView) browser.findViewById(R.id.tvActivityTitle)).getText().toString());
		browser.findViewById(R.id.ivClose).performClick();
		assertTrue(browser.isFinishing());
	}

	static UdnHybridAdView banner(ListView list) {
		// The child index is the list position minus the first visible position, so position 2
		// maps to child 0 after setSelection(2).
		return (UdnHybridAdView) list.getChildAt(2 - list.getFirstVisiblePosition())
				.findViewById(com.galmebex.metropolis.traffic.taipei.R.id.hybridAdView);
	}

	@Test
	public void floatAdLoadsItsPageAndButtonAndShows() throws Exception {
		RelativeLayout root = new RelativeLayout(host);
		UdnHybridFloatMainView main = new UdnHybridFloatMainView(host);
		UdnHybridFloatButtonView button = new UdnHybridFloatButtonView(host);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the main view fills the root, and the
		// button sits in the bottom-right corner.
		root.addView(main, new RelativeLayout.LayoutParams(-1, -1));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(button, lp);
		host.setContentView(root);

		// The ad is given both views. The page loads into main and the button image into button.
		UdnHybridAdFloat ad = new UdnHybridAdFloat(host, main, button);
		ad.setAdUnitId("88");
		ad.setDeviceId(DEVICE);
		ad.setAdListener(new UdnHybridAdFloatListener() {
			@Override public void onAdLoaded() { events.add("loaded"); }
			@Override public void onAdFailedToLoad(UdnAdErrorCode code, String msg) { events.add("failed " + msg); }
			@Override public boolean shouldOverrideButtonAppearAfterScroll() { return false; }
			@Override public boolean shouldOverrideButtonAppearAfterSwipeOut() { return false; }
			@Override public void onOverrideUrlLoading(String url) { events.add("open " + url); }
		});
		// onResume is called before loadAd and onPause at the end, matching a host activity's
		// lifecycle.
		ad.onResume();
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));

		assertEquals("8801", ad.getUdnAdMetaData().getId());
		// loading(main) reads the WebView that the float main view wraps.
		assertEquals(AD + "float_hsr_early_bird.html", loading(main).getLastLoadedUrl());
		// A nonzero bitmap width shows that the button image was fetched and decoded.
		assertTrue(((BitmapDrawable) button.getDrawable()).getBitmap().getWidth() > 0);

		ad.show();
		assertTrue(main.isShown());
		assertTrue(button.isShown());
		// a tap on the ad page hands its link to the caller
		loading(main).clickLink();
		// The tap hands the landing URL to onOverrideUrlLoading, which records it as the last
		// event.
		assertEquals("open https://ad-api.example/landing/float_hsr_early_bird.html", events.get(events.size() - 1));
		ad.onPause();
	}

	@Test
	public void interstitialAdLoadsThenShowsInItsActivity() throws Exception {
		UdnHybridAdInterstitial ad = new UdnHybridAdInterstitial(host);
		ad.setAdUnitId("86");
		ad.setDeviceId(DEVICE);
		ad.setAdListener(new UdnHybridAdInterstitialListener() {
			@Override public void onAdClosed() { events.add("closed"); }
			@Override public void onAdFailedToLoad(UdnAdErrorCode code, String msg) { events.add("failed " + msg); }
			@Override public void onAdLoaded() { events.add("loaded"); }
		});
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		assertTrue(ad.isLoaded());
		assertEquals("夜市美食節", ad.getUdnAdMetaData().getCampaignName());

		ad.show();
		// show starts InterstitialActivity from the host. The test then builds that activity by
		// hand from the recorded intent.
		Intent shown = shadowOf(host).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), shown.getComponent().getClassName());
		InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, shown).setup().get();
		// The ad WebView is the first child of the root layout.
		WebView web = (WebView) ((RelativeLayout) screen.findViewById(R.id.rlRootView)).getChildAt(0);
		assertEquals(AD + "interstitial_night_market.html", loading(web).getLastLoadedUrl());
		assertTrue(web.isShown());
		assertTrue(screen.findViewById(R.id.ivClose).isShown());

		screen.findViewById(R.id.ivClose).performClick();
		assertTrue(screen.isFinishing());
		// Closing the screen must fire onAdClosed as the latest event.
		assertEquals("closed", events.get(events.size() - 1));
	}

	@Test
	public void pageAdIsHandedOutOnItsPage() throws Exception {
		UdnHybridAdPage ad = new UdnHybridAdPage(host);
		ad.setAdUnitId("87");
		ad.setDeviceId(DEVICE);
		ad.setAdListener(new UdnHybridAdPageListener() {
			@Override public void onAdFailedToLoad(UdnAdErrorCode code, String msg) { events.add("failed " + msg); }
			@Override public void onAdLoaded() { events.add("loaded"); }
			@Override public void onOverrideUrlLoading(String url) { events.add("open " + url); }
		});
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		assertTrue(ad.isAdLoaded());

		// ad_page_times 3: the ad comes as the third page
		ad.increasePageCounter();
		assertFalse(ad.canShowAd());
		// Below the threshold, getAdView returns null.
		assertNull(ad.getAdView());
		ad.increasePageCounter();
		assertTrue(ad.canShowAd());
		WebView page = ad.getAdView();
		assertNotNull(page);
		host.setContentView(page);
		assertTrue(page.isShown());
		assertEquals(AD + "page_parking.html", loading(page).getLastLoadedUrl());
		assertEquals("8701", ad.getUdnAdMetaData().getId());
		// After the ad has been handed out, the page counter reads 0.
		assertEquals(0, ad.getPageCounterValue());
	}

	@Test
	public void nativeAdGivesItsMatter() throws Exception {
		// The native ad takes no context and yields matter data instead of a view.
		UdnHybridAdNative ad = new UdnHybridAdNative();
		ad.setAdUnitId("89");
		ad.setDeviceId(DEVICE);
		ad.setAdListener(new UdnHybridAdNativeListener() {
			@Override public void onAdFailedToLoad(UdnAdErrorCode code, String msg) { events.add("failed " + msg); }
			@Override public void onAdFailedToReplace(UdnAdErrorCode code, String msg) { events.add("replace failed " + code); }
			@Override public void onAdLoaded() { events.add("loaded"); }
			@Override public void onAdReplaced() { events.add("replaced"); }
		});
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));

		// Title, summary, image URL and link all come from the native ad's matter data.
		assertEquals("台北雙層觀光巴士", ad.getNativeMatterData().getTitle());
		assertEquals("紅線、藍線環繞市區景點，一票到底。", ad.getNativeMatterData().getSummary());
		assertEquals(AD + "native_sightseeing_bus.png", ad.getNativeMatterData().getImage());
		assertEquals("https://ad-api.example/landing/native_sightseeing_bus.html", ad.getNativeMatterData().getLink());
		assertEquals("原生廣告", ad.getUdnAdMetaData().getAdName());
	}

	static ShadowLoadingWebView loading(View web) {
		// For a float main view, the shadow is taken from its first child, the WebView it wraps.
		// Any other view is used as it is.
		return Shadow.extract(web instanceof UdnHybridFloatMainView ? ((RelativeLayout) web).getChildAt(0) : web);
	}

	/** Runs the main looper until the condition holds (background requests go to the stand-in). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 15 s wall-clock deadline. Each round idles the main looper, then sleeps 10 ms so
		// background threads can post their results.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle after the condition holds runs anything that the final result posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
