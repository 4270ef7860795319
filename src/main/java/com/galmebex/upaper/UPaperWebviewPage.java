/*
 * Shows one link in a title-less WebView. onCreate reads the URL from the extras, wires the close
 * button to the same exit as Back, and loads the page with JavaScript on.
 */
package com.galmebex.upaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.galmebex.metropolis.traffic.taipei.R;

/**
 * 新聞內文中的連結，以全螢幕 WebView 開啟；需要 "news_url" extra。
 */
public class UPaperWebviewPage extends Activity {

	ImageButton news_close;
	WebView news_webview;
	ProgressBar webview_progressBar;
	/**
	 * Stays empty when the Activity is started without extras.
	 */
	String news_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upaper_webviewpage);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			news_url = bundle.getString("news_url");
		}

		news_close = (ImageButton) findViewById(R.id.news_close);
		news_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through onBackPressed gives the close button the same exit animation.
				onBackPressed();
			}
		});

		webview_progressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
		news_webview = (WebView) findViewById(R.id.news_webview);
		news_webview.getSettings().setJavaScriptEnabled(true);
		// 連結留在此頁開啟，載入完成後隱藏 LOADING
		news_webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// GONE is never reset, so the bar shows only until the first page finishes.
				webview_progressBar.setVisibility(View.GONE);
			}
		});
		news_webview.loadUrl(news_url);
	}

	@Override
	public void onBackPressed() {
		// 與開啟時由下往上的動畫相反
		finish();
		// overridePendingTransition has to follow finish() to apply to this exit.
		overridePendingTransition(R.anim.nomove, R.anim.translate_b1);
	}
}
