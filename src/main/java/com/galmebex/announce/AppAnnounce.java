/*
 * Shows a full-screen announcement page in a WebView, using the url and aId passed as intent
 * extras. When there is no active connection, it shows network_layout instead of the page.
 * Navigations inside the page are intercepted. URLs containing close_now, close_forever or
 * close_next_after store the choice and aId in the "AppAnnounceData" preferences (close_next_after
 * also stores a timestamp), then close the screen with a fade. Any other link opens the app's own
 * Play Store listing. The back key closes the screen with the same fade.
 */
package com.galmebex.announce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galmebex.metropolis.traffic.taipei.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公告頁面 (全螢幕頁面)
 */
public class AppAnnounce extends Activity {
    String url;
    ProgressBar progressBar;
    WebView announce_webView;
    /**
     * Saved alongside every close choice, so the stored choice can be matched to this
     * announcement.
     */
    String aId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_announce);

        initView();


        // Without extras, nothing is loaded, and both views keep the visibility set in the layout.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            aId = bundle.getString("aId");
            if (CheckNetwork(AppAnnounce.this)) {
                announce_webView.setVisibility(View.VISIBLE);
                findViewById(R.id.network_layout).setVisibility(View.GONE);

                announce_webView.loadUrl(url);
            } else {
                findViewById(R.id.network_layout).setVisibility(View.VISIBLE);
                announce_webView.setVisibility(View.GONE);
            }
        }
    }

    public void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        announce_webView = ((WebView) findViewById(R.id.announce_webview));

        String userAgent = announce_webView.getSettings().getUserAgentString();
        // Every request from this WebView carries the default user agent with "/fromUdnApp"
        // appended.
        announce_webView.getSettings().setUserAgentString(userAgent + "/fromUdnApp");
        announce_webView.getSettings().setDomStorageEnabled(true);

        announce_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The keywords are matched anywhere in the URL, so one URL can match several. Each
                // matching block then runs in order, and the last match's clickEvent is the value
                // kept.
                if (url.contains("close_now") || url.contains("close_forever") || url.contains("close_next_after")) {
                    SharedPreferences AppAnnounceData = getSharedPreferences("AppAnnounceData", MODE_PRIVATE);
                    if (url.contains("close_now")) {
                        // Each value is written with its own edit and apply; apply writes
                        // asynchronously, so finish does not wait for the writes.
                        AppAnnounceData.edit().putString("clickEvent", "close_now").apply();
                        AppAnnounceData.edit().putString("aId", aId).apply();
                        AppAnnounce.this.finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                    if (url.contains("close_forever")) {
                        AppAnnounceData.edit().putString("clickEvent", "close_forever").apply();
                        AppAnnounceData.edit().putString("aId", aId).apply();
                        AppAnnounce.this.finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                    if (url.contains("close_next_after")) {
                        // A 24-hour pattern with seconds; the formatted local time is stored as
                        // clickDate.
                        final String KEY_CURRENT_DATE = "yyyy-MM-dd HH:mm:ss";
                        Date date = new Date();                                  //先取得現在日期&時間
                        SimpleDateFormat sdf = new SimpleDateFormat(KEY_CURRENT_DATE, java.util.Locale.TAIWAN);
                        // Stores everything after the first '?' as clickEvent; a URL without '?'
                        // stores an empty string.
                        String[] urlParts = url.split("\\?");
                        // With more than one '?', only the text between the first and second '?'
                        // is kept; for example, "a?x=1?y=2" stores "x=1".
                        AppAnnounceData.edit().putString("clickEvent", urlParts.length > 1 ? urlParts[1] : "").apply();
                        AppAnnounceData.edit().putString("aId", aId).apply();
                        AppAnnounceData.edit().putString("clickDate", sdf.format(date)).apply();
                        AppAnnounce.this.finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else {
                    //其他連結就去GooglePlay商店
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The listing URI is built from this app's own package name, whatever link was
                    // clicked.
                    intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                }
                // Returning true on every path means the WebView never loads a clicked URL itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hidden when any page finishes loading; when offline, nothing loads, so the bar
                // stays visible.
                progressBar.setVisibility(View.GONE);

            }
        });
        // Set after the client but before onCreate calls loadUrl, so JavaScript is on for the
        // first page.
        announce_webView.getSettings().setJavaScriptEnabled(true);
    }


    @Override
    public void onBackPressed() {
        AppAnnounce.this.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    // 檢查網路
    public boolean CheckNetwork(Activity activity) {
        ConnectivityManager cm;
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; both that case and a
        // network that is not connected count as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) { // 沒網路
            return false;
        } else { // 有網路
            return true;
        }
    }


}
