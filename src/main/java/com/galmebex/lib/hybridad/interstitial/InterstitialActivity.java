/*
 * Full-screen activity that displays an interstitial ad page already loaded into a WebView by
 * UdnHybridAdInterstitial. show starts it with a serializable parameter and a flag recording
 * whether a slide-in animation was used. onCreate reads both, may lock the screen to portrait,
 * then takes the preloaded WebView and places it under the navigation, browser and close buttons.
 * While resumed, the activity registers itself with UdnHybridAdInterstitial, and closing it by
 * back or the close button calls the shared listener's onAdClosed. Links for video, telephony,
 * messaging and mail are handed to other apps instead of loading inside the ad.
 */
package com.galmebex.lib.hybridad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galmebex.lib.hybridad.R;
import com.galmebex.lib.hybridad.Util;
import com.galmebex.lib.hybridad.ericlib.Utility;

import java.io.Serializable;
import java.util.Locale;

public class InterstitialActivity extends Activity {
    /**
     * Intent extra keys shared by show, which writes them, and prvProcessIntent, which reads them
     * back.
     */
    private static String EXTRA_USE_ANIM = "useAnim";
    private static String EXTRA_PARAMETER = "parameter";

    /**
     * Options passed through the launch Intent, so the class must be Serializable to travel as an
     * extra. Landscape is allowed unless it is set to false, and the setter returns this so calls
     * can be chained.
     */
    public static class InterstitialAdParameter implements Serializable {
        private static final long serialVersionUID = -7750099875921438146L;
        private boolean mSupportLandscape = true;

        public boolean isSupportLandscape() {
            return mSupportLandscape;
        }

        public InterstitialAdParameter setSupportLandscape(boolean supportLandscape) {
            mSupportLandscape = supportLandscape;
            return this;
        }
    }

    /**
     * True when the activity was launched from an Activity context; it selects the slide-out
     * animation in prvFinish.
     */
    private boolean mUseAnim;
    private InterstitialAdParameter mInterstitialAdPara;
    private WebView mWebView;
    /**
     * Non-null only while the loading spinner is visible; prvProgressBarHide and
     * prvProgressBarShow use this field itself as the visibility flag.
     */
    private ProgressBar mPrgProgress;

    @Override
    public void onBackPressed() {
        // A back press during a page load only hides the spinner. The next press goes back in
        // history, and once there is no history or no WebView, it closes the ad.
        if (!prvProgressBarHide()) {
            if (mWebView != null && mWebView.canGoBack())
                mWebView.goBack();
            else
                prvFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interstitial);

        // Must run before the orientation check below, which reads mInterstitialAdPara set here.
        prvProcessIntent();

        if (!mInterstitialAdPara.isSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prvProcessView();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Pauses the WebView before handing it to Util.destroyWebView for teardown.
            mWebView.onPause();

            Util.destroyWebView(mWebView);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Registration covers only the foreground period: it is dropped on pause and restored in
        // onResume.
        UdnHybridAdInterstitial.unregisterInterstitialActivity();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UdnHybridAdInterstitial.registerInterstitialActivity(this);
    }

    static void show(Context context, InterstitialAdParameter para) {
        // Only an Activity can override the pending transition, and a non-Activity context must
        // start the activity in a new task, so both choices below follow from this test.
        boolean useAnim = context instanceof Activity;

        Intent i = new Intent(context, InterstitialActivity.class);
        if (!useAnim)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_USE_ANIM, useAnim);
        i.putExtra(EXTRA_PARAMETER, para);
        context.startActivity(i);

        if (useAnim) {
            ((Activity) context).overridePendingTransition(R.anim.translate_in_from_bottom_500, R.anim.steady);
        }
    }

    private void prvFinish() {
        // The result is always RESULT_CANCELED. The slide-out animation is used only if the
        // slide-in was; otherwise 0 is passed.
        Utility.finishActivity(this, Activity.RESULT_CANCELED, null, mUseAnim ? R.anim.translate_out_to_bottom_500 : 0);

        if (UdnHybridAdInterstitial.stListener != null)
            UdnHybridAdInterstitial.stListener.onAdClosed();
    }

    private void prvProcessIntent() {
        Intent i = this.getIntent();

        mUseAnim = i.getBooleanExtra(EXTRA_USE_ANIM, false);
        mInterstitialAdPara = (InterstitialAdParameter) i.getSerializableExtra(EXTRA_PARAMETER);
    }

    private void prvProcessView() {
        // Takes over the preloaded WebView and empties the static slot, so a later show without a
        // new loadAd finds nothing. If this is null, no button listeners are installed and no page
        // is shown, though back still closes the activity.
        mWebView = UdnHybridAdInterstitial.consumeWebView();

        if (mWebView != null) {
            prvProcessViewIvPriorPage();
            prvProcessViewIvNextPage();
            prvProcessViewIvOpenBrowser();
            prvProcessViewIvClose();

            // Replacing the loader's WebViewClient makes later page events drive this activity's
            // buttons and spinner rather than the loader's onAdLoaded.
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new PrvWebViewClient());

            // Inserted at child index 0, so it is drawn beneath the layout's existing children and
            // the buttons and spinner stay on top.
            RelativeLayout.LayoutParams rlPara = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) findViewById(R.id.rlRootView)).addView(mWebView, 0, rlPara);
        }
    }

    private void prvProcessViewIvClose() {
        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                prvFinish();
            }
        });
        Utility.registerSimpleOnTouchVisualEffect(ivClose);
    }

    private void prvProcessViewIvNextPage() {
        ImageView ivNextPage = (ImageView) findViewById(R.id.ivNextPage);
        ivNextPage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mWebView.canGoForward())
                    mWebView.goForward();
            }
        });
        Utility.registerSimpleOnTouchVisualEffect(ivNextPage);
    }

    private void prvProcessViewIvOpenBrowser() {
        ImageView ivOpenBrowser = (ImageView) findViewById(R.id.ivOpenBrowser);
        ivOpenBrowser.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Hands whatever page is shown now, not necessarily the first ad URL, to Utility
                // to open in another app.
                Utility.startActivityIntentActionView(InterstitialActivity.this, mWebView.getUrl());
            }
        });
        Utility.registerSimpleOnTouchVisualEffect(ivOpenBrowser);
    }

    private void prvProcessViewIvPriorPage() {
        ImageView ivPreviousPage = (ImageView) findViewById(R.id.ivPreviousPage);
        ivPreviousPage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mWebView.canGoBack())
                    mWebView.goBack();
            }
        });
    }

    /**
     * Returns true only if the spinner was showing, which lets onBackPressed treat that back press
     * as dismissing it. Clearing the field makes a second call return false.
     */
    private boolean prvProgressBarHide() {
        boolean hidden;
        if (mPrgProgress != null) {
            mPrgProgress.setVisibility(View.GONE);
            mPrgProgress = null;
            hidden = true;
        } else
            hidden = false;

        return hidden;
    }

    private void prvProgressBarShow() {
        // Looking the view up only when the field is null keeps repeated onPageStarted calls from
        // redoing the work.
        if (mPrgProgress == null) {
            mPrgProgress = (ProgressBar) findViewById(R.id.prgProgress);
            mPrgProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called at the start and the end of every page load. Both arrows become visible, and each
     * shows its normal image when the WebView has history in that direction and the _d image when
     * it has none.
     */
    private void prvSetIvXXXPageStatus(WebView webView) {
        ImageView ivPreviousPage = (ImageView) findViewById(R.id.ivPreviousPage);
        ImageView ivNextPage = (ImageView) findViewById(R.id.ivNextPage);

        ivNextPage.setVisibility(View.VISIBLE);
        ivPreviousPage.setVisibility(View.VISIBLE);

        if (webView.canGoBack())
            ivPreviousPage.setImageResource(R.drawable.btn_backpage);
        else
            ivPreviousPage.setImageResource(R.drawable.btn_backpage_d);

        if (webView.canGoForward())
            ivNextPage.setImageResource(R.drawable.btn_nextpage);
        else
            ivNextPage.setImageResource(R.drawable.btn_nextpage_d);
    }

    private class PrvWebViewClient extends WebViewClient {
        @Override public void onPageCommitVisible(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            prvSetIvXXXPageStatus(view);
            prvProgressBarShow();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            prvSetIvXXXPageStatus(view);
            prvProgressBarHide();
        }

        /**
         * Video links, phone and messaging schemes, and mailto links go to external apps instead
         * of loading in the ad. The checks are case-insensitive because the URL is lower-cased first.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret;
            String lowerUrl;

            // Lower-cased copy used for every test below; Locale.US keeps the result independent
            // of the device language.
            lowerUrl = url.toLowerCase(Locale.US);
            // The handlers below match the scheme in lower case only, so it is lower-cased in url too.
            int colon = url.indexOf(':');
            // Only the text before the first colon is lower-cased, and the rest keeps its case.
            // For example, "TEL:123" becomes "tel:123", while a URL with no colon, or one that
            // starts with a colon, is left unchanged.
            url = colon > 0 ? lowerUrl.substring(0, colon) + url.substring(colon) : url;

            if (lowerUrl.endsWith(".mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                // The WebView was built with the loader's context, which need not be an Activity,
                // so a new task is requested.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);

                ret = true;
            } else if (lowerUrl.startsWith("tel:") || lowerUrl.startsWith("sms:") || lowerUrl.startsWith("smsto:") || lowerUrl.startsWith("mms:") || lowerUrl.startsWith("mmsto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
                ret = true;
            } else if (lowerUrl.startsWith("mailto:")) {
                // MailTo.parse supplies the recipient, subject, cc and body. Cc is passed only
                // when present, and the send intent is started from this activity rather than the
                // WebView's context.
                MailTo mt = MailTo.parse(url);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[]{mt.getCc()} : null);
                emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(emailIntent);
                ret = true;
            } else {
                // Any other URL falls back to the default WebViewClient decision, so it loads
                // inside the ad.
                ret = super.shouldOverrideUrlLoading(view, url);
            }

            return ret;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }
}
