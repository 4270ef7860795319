/*
 * Robolectric tests that follow the offer feature from the home screen. MainActivity's offer tile
 * starts OfferActivity, and its list fills from background loads. A row click puts
 * OfferContentFragment in the main container and records the offer as read in Sql_Entries. The
 * redeem button then puts OfferScanQRcodeFragment there. Four tests start with openOffers, while
 * the push test builds the OfferActivity intent itself. Results arrive on real threads, so tests
 * either poll with waitUntilIn20msSteps or idle the main looper before they assert.
 */
package com.galmebex.offer;

import static com.galmebex.MainLooper.waitUntilIn20msSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** home -> offer list (GetValidDiscountList.do) -> detail, unread mark, redeem page; push opens one offer. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

	/** OfferDBHelper keeps one open database for the process: close it so each test starts on its own. */
	@After
	public void closeDatabase() {
		// A new Sql_Entries is made here only to reach close, since the test keeps no reference to
		// the helper the activity used.
		new Sql_Entries(RuntimeEnvironment.getApplication()).close();
	}

	/**
	 * Returns an OfferActivity whose list already has laid-out rows, so callers can use
	 * getChildAt(0) and getChildAt(1) straight away.
	 */
	private OfferActivity openOffers() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main-thread work posted during MainActivity setup before the tile is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.home_offer).performClick();
		// Robolectric only records the intent the click started, so the offer activity is built by
		// hand from that intent.
		OfferActivity offers = Robolectric.buildActivity(OfferActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		RecyclerView list = (RecyclerView) offers.findViewById(R.id.fragment_offerList_recyclerView);
		// 三次載入（活動兩次、列表一次）都回來，已讀表也已寫入
		waitUntilIn20msSteps(() -> list.getChildCount() > 0 && new Sql_Entries(offers).getCount() > 0);
		return offers;
	}

	/**
	 * Finds a row's unread marker. isShown is false if the view or any of its ancestors is not
	 * visible, which is what the tests check.
	 */
	private static View unreadMark(RecyclerView list, int row) {
		return list.getChildAt(row).findViewById(R.id.adapter_pushofferlist_readable_tv);
	}

	@Test
	public void offerListShowsValidOffers() throws Exception {
		RecyclerView list = (RecyclerView) openOffers().findViewById(R.id.fragment_offerList_recyclerView);
		// 已結束與尚未開始的優惠不在列表中
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("老宅咖啡館 手沖咖啡買一送一", ((TextView) list.getChildAt(0).findViewById(R.id.adapter_pushofferlist_titleTv)).getText().toString());
		assertEquals("2024/06/01 - 2099/12/31", ((TextView) list.getChildAt(1).findViewById(R.id.adapter_pushofferlist_timeTv)).getText().toString());
		// Before any click, both offers still count as unread.
		assertTrue(unreadMark(list, 0).isShown());
		assertTrue(unreadMark(list, 1).isShown());
	}

	@Test
	public void offerOpensDetailAndClearsUnreadMark() throws Exception {
		OfferActivity offers = openOffers();
		RecyclerView list = (RecyclerView) offers.findViewById(R.id.fragment_offerList_recyclerView);
		list.getChildAt(0).performClick();
		// Waiting only for the pager to exist is not enough. Its height is set later from the
		// current image, so the wait also needs a non-zero height.
		waitUntilIn20msSteps(() -> offers.findViewById(R.id.fragment_offer_content_list_viewpager) != null
				&& offers.findViewById(R.id.fragment_offer_content_list_viewpager).getHeight() > 0);

		// Only the clicked row loses its mark. Row 1 must stay unread, which shows the read flag
		// is kept per offer.
		assertFalse(unreadMark(list, 0).isShown());
		assertTrue(unreadMark(list, 1).isShown());
		// The read flag is stored under the first row's id, 10231, the same id the redeem test
		// later expects in the WebView URL.
		assertEquals(1, new Sql_Entries(offers).get("10231").getReadCheck());
		assertTrue(offers.getSupportFragmentManager().findFragmentById(R.id.activity_offer_main_fragment) instanceof OfferContentFragment);
		assertEquals("老宅咖啡館 手沖咖啡買一送一", ((TextView) offers.findViewById(R.id.fragment_offer_content_list_titleTv)).getText().toString());
		assertEquals("台北市信義區松壽路12號", ((TextView) offers.findViewById(R.id.fragment_offer_content_list_adTv)).getText().toString());
		assertEquals("兌換優惠", ((Button) offers.findViewById(R.id.fragment_offer_content_offerBtn)).getText().toString());
		// 圖片 ViewPager 依目前的圖片頁撐開高度（上面等到），兩張圖有頁點
		assertTrue(offers.findViewById(R.id.fragment_offer_content_list_tab).isShown());
	}

	/** 詳細頁左右滑到另一個優惠：按鈕與地址鈕換成那個優惠的 */
	@Test
	public void swipingTheDetailShowsThatOffersButton() throws Exception {
		OfferActivity offers = openOffers();
		((RecyclerView) offers.findViewById(R.id.fragment_offerList_recyclerView)).getChildAt(0).performClick();
		// Lets the fragment transaction from the row click commit before the pager is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((android.support.v4.view.ViewPager) offers.findViewById(R.id.fragment_offer_content_viewpager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("立即參加", ((Button) offers.findViewById(R.id.fragment_offer_content_offerBtn)).getText().toString());
		// The offer on this page has no address, so its address button is hidden.
		assertFalse(offers.findViewById(R.id.fragment_offer_content_addressBtn).isShown());
	}

	@Test
	public void redeemButtonOpensTheRedeemPage() throws Exception {
		OfferActivity offers = openOffers();
		((RecyclerView) offers.findViewById(R.id.fragment_offerList_recyclerView)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		offers.findViewById(R.id.fragment_offer_content_offerBtn).performClick();
		// Runs the fragment swap the button click posted.
		shadowOf(Looper.getMainLooper()).idle();

		Fragment shown = offers.getSupportFragmentManager().findFragmentById(R.id.activity_offer_main_fragment);
		assertTrue(shown instanceof OfferScanQRcodeFragment);
		// The redeem URL carries jobId=10231, the id of the offer that was opened from row 0.
		assertEquals("https://crm.offers.example/crm/Redeem.do?jobId=10231", shadowOf((WebView) shown.getView().findViewById(R.id.fragment_offer_scan_qrcode_webview)).getLastLoadedUrl());
		// The toolbar is hidden while the redeem page is shown.
		assertFalse(offers.findViewById(R.id.activity_offer_toolbar).isShown());
	}

	@Test
	public void pushOpensThatOffer() throws Exception {
		// NotificationReceiver 為 5 碼 newsid 建的 intent
		Intent push = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class)
				.putExtra("newsid", "10232").putExtra("push_title", "YouBike 騎乘抽好禮").putExtra("push_news", true);
		// Starting straight from the push intent skips the list, so the detail fragment appears
		// without any row click.
		OfferActivity offers = Robolectric.buildActivity(OfferActivity.class, push).setup().get();
		// The detail is loaded asynchronously, so the test polls until OfferContentFragment
		// occupies the container.
		waitUntilIn20msSteps(() -> offers.getSupportFragmentManager().findFragmentById(R.id.activity_offer_main_fragment) instanceof OfferContentFragment);
		shadowOf(Looper.getMainLooper()).idle();
		// Offer 10232 shows the same button text and hidden address button that the swipe test
		// sees on the second page.
		assertEquals("立即參加", ((Button) offers.findViewById(R.id.fragment_offer_content_offerBtn)).getText().toString());
		assertFalse(offers.findViewById(R.id.fragment_offer_content_addressBtn).isShown());
	}
}
