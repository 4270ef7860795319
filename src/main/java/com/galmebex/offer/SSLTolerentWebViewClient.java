/*
 * WebView client whose only change is to cancel any load that reports an SSL certificate error, so
 * that page is not shown.
 */
package com.galmebex.offer;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 兌換頁的 WebViewClient：憑證有錯時取消載入
 */
public class SSLTolerentWebViewClient extends WebViewClient {

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		handler.cancel();
	}
}
