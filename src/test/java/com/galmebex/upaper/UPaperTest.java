/*
 * Tests the news feature in Robolectric, going from the home screen to the news list, then the
 * headline article, then either the photo pager or the in-app web page. Each test starts again
 * from a new MainActivity through openNews or openHeadline. Each next screen is built from the
 * intent that the previous activity recorded with getNextStartedActivity, because Robolectric
 * records started activities without launching them. The feed and article load asynchronously, so
 * each helper polls with waitUntilIn20msSteps until the views show the content before it returns.
 */
package com.galmebex.upaper;

import static com.galmebex.MainLooper.waitUntilIn20msSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.metropolis.traffic.taipei.MainActivity;
import com.galmebex.metropolis.traffic.taipei.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** home -> news list (UPaper_Channels) -> article (UPaper_Channels_Content) -> share, photos, links. */
@RunWith(RobolectricTestRunner.class)
public class UPaperTest {

	private UPaperPage openNews() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks queued on the main looper during setup before the news button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.home_news).performClick();
		// The recorded intent is passed to buildActivity so the news page gets the same extras the
		// app sent.
		UPaperPage page = Robolectric.buildActivity(UPaperPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) page.findViewById(R.id.upaper_listview);
		// getChildCount counts row views that exist, not adapter items, so this waits until at
		// least one row can be read with getChildAt.
		waitUntilIn20msSteps(() -> list.getChildCount() > 0);
		return page;
	}

	/** Taps the headline block (row 0): the article with two photos and a link. */
	private UPaper_ContentPage openHeadline() throws Exception {
		UPaperPage page = openNews();
		((ListView) page.findViewById(R.id.upaper_listview)).getChildAt(0).findViewById(R.id.image_description_layout).performClick();
		UPaper_ContentPage article = Robolectric.buildActivity(UPaper_ContentPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
		// The article HTML goes into the WebView through loadDataWithBaseURL, so a non-null last
		// call means the page content has been built.
		waitUntilIn20msSteps(() -> shadowOf(contentView(article)).getLastLoadDataWithBaseURL() != null);
		return article;
	}

	private static WebView contentView(UPaper_ContentPage article) {
		return (WebView) article.findViewById(R.id.content_webview);
	}

	@Test
	public void newsListShowsTheFeed() throws Exception {
		ListView list = (ListView) openNews().findViewById(R.id.upaper_listview);
		// 影音項目與已下架的新聞不在列表中
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 uses the headline layout and is read through headline_text, while the later rows
		// are read through child_text and child_category.
		assertEquals("大稻埕碼頭夏日市集 週末登場", ((TextView) list.getChildAt(0).findViewById(R.id.headline_text)).getText().toString());
		assertEquals("信義區老宅咖啡館開幕 假日一位難求", ((TextView) list.getChildAt(1).findViewById(R.id.child_text)).getText().toString());
		assertEquals("品生活", ((TextView) list.getChildAt(2).findViewById(R.id.child_category)).getText().toString());
	}

	@Test
	public void articleShowsTextAndPhotos() throws Exception {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(contentView(openHeadline())).getLastLoadDataWithBaseURL();
		assertEquals("https://news-site.example", page.baseUrl);
		assertTrue(page.data.contains("<h1 id=\"id_article_page\">大稻埕碼頭夏日市集 週末登場</h1>"));
		assertTrue(page.data.contains("台北日報 記者王小明／台北報導"));
		assertTrue(page.data.contains("近百攤文創與小吃"));
		assertTrue(page.data.contains("<a href=\"img/photo/1\"><img src=\"https://news-api.example/photo/5002.png\""));
		// No "@IMAGE" text may remain in the body, while the check before finds the photo as an
		// img tag linked to img/photo/1.
		assertFalse(page.data.contains("@IMAGE"));
	}

	@Test
	public void shareSendsHeadlineAndLink() throws Exception {
		UPaper_ContentPage article = openHeadline();
		article.findViewById(R.id.icon_share).performClick();
		// The send intent is taken from EXTRA_INTENT of the started intent, the way a chooser
		// carries it, and is not the started intent itself.
		Intent send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("大稻埕碼頭夏日市集 週末登場", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://news-site.example/story/6649/1001", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void photoOpensThePhotosPage() throws Exception {
		UPaper_ContentPage article = openHeadline();
		WebView web = contentView(article);
		// 點內文第二張圖
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news-site.example/img/photo/1");
		UPaper_ImagePage photos = Robolectric.buildActivity(UPaper_ImagePage.class, shadowOf(article).getNextStartedActivity()).setup().get();
		assertEquals(1, ((HackyViewPager) photos.findViewById(R.id.news_pager)).getCurrentItem());
		assertEquals("傍晚的河岸音樂會　記者王小明／攝影", ((TextView) photos.findViewById(R.id.content_image_text)).getText().toString());
		// There are two page dots, one for each of the headline article's two photos.
		assertEquals(2, ((android.view.ViewGroup) photos.findViewById(R.id.content_image_pagedot_layout)).getChildCount());
	}

	@Test
	public void linkOpensTheWebPage() throws Exception {
		UPaper_ContentPage article = openHeadline();
		WebView web = contentView(article);
		// A link outside img/photo opens UPaperWebviewPage with the same URL instead of the photo
		// pager.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news-site.example/story/6649/1001/info");
		UPaperWebviewPage page = Robolectric.buildActivity(UPaperWebviewPage.class, shadowOf(article).getNextStartedActivity()).setup().get();
		assertEquals("https://news-site.example/story/6649/1001/info", shadowOf((WebView) page.findViewById(R.id.news_webview)).getLastLoadedUrl());
		assertTrue(page.findViewById(R.id.news_close).isShown());
	}
}
