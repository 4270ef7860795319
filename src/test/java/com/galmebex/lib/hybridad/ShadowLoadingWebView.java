package com.galmebex.lib.hybridad;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that really fetches what it is given (from the backend stand-in) and then reports the
 * page to its clients as a browser would: onPageStarted, onReceivedTitle, onPageFinished, posted to
 * the main looper. {@link #clickLink} follows the page's first link the way a tap does.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
	private static final Pattern HREF = Pattern.compile("<a [^>]*href=\"([^\"]+)\"");

	@RealObject
	private WebView view;
	/** The body of the last page fetched, null when it failed. */
	public String page;
	public int status;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		page = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			status = conn.getResponseCode();
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				page = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = -1;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, url, null);
				Matcher m = page == null ? null : TITLE.matcher(page);
				if (m != null && m.find() && getWebChromeClient() != null) getWebChromeClient().onReceivedTitle(view, m.group(1));
				if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, url);
			}
		});
	}

	/** Taps the first link of the page: the client may take the url, else the WebView loads it. Returns the url. */
	public String clickLink() {
		Matcher m = HREF.matcher(page);
		if (!m.find()) throw new AssertionError("no link in " + getLastLoadedUrl());
		String href = m.group(1);
		if (getWebViewClient() == null || !getWebViewClient().shouldOverrideUrlLoading(view, href)) view.loadUrl(href);
		return href;
	}
}
