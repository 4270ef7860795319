/*
 * Prepares a full-page web ad to show after a set number of page views. loadAd fetches the ad
 * response over HTTP, stores its page-count threshold, picks a matter entry and starts loading its
 * URL into a fresh WebView. onPageFinished marks that view as loaded and calls onAdLoaded. The
 * caller counts pages with increasePageCounter and, once canShowAd is true, takes the view from
 * getAdView. That call resets the counter and immediately starts loading the next entry from the
 * cached response. Link clicks inside the ad go to the listener instead of being followed.
 */
package com.galmebex.lib.hybridad.pagead;

import android.content.Context;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmebex.lib.hybridad.AdShowCounter;
import com.galmebex.lib.hybridad.Const;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.addata.AbsAdData;
import com.galmebex.lib.hybridad.addata.PageAdData;
import com.galmebex.lib.hybridad.addata.SimpleMatterDataList;
import com.galmebex.lib.hybridad.addata.UdnAdMetaData;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpGetStatic;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestPara;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestResult;

import java.lang.ref.WeakReference;
import java.util.List;

public class UdnHybridAdPage {
    private final Context mContext;
    /**
     * Counts pages since the last ad was taken; its threshold comes from the response's page
     * times.
     */
    private final PrvPageCounter mPageCounter = new PrvPageCounter();
    /**
     * Hands out matter ids. It is cleared on each new HTTP fetch but kept across getAdView calls.
     */
    private final AdShowCounter.Counter2List mCounter2List = new AdShowCounter.Counter2List();

    private String mDeviceId;
    private String mUdnAdUnitId;
    private UdnHybridAdPageListener mListener;

    /**
     * Holds the WebView being prepared and whether it has finished loading. It is swapped for an
     * empty set when a view is handed out or a new fetch starts.
     */
    private PrvWebViewSet mWebViewSet = new PrvWebViewSet();

    private PageAdData mPageAdData;
    /**
     * The entry whose URL was last loaded. It is set only after prvLoadWebView has returned.
     */
    private SimpleMatterDataList.SimpleMatterData mSimpMatData;

    public UdnHybridAdPage(Context context) {
        mContext = context;
    }

    /**
     * It MUST be called in main thread after onAdLoaded() of Listener be called.
     */
    @Nullable
    public WebView getAdView() {
        // Returns nothing until the view has loaded and the page threshold is reached.
        if (!canShowAd()) {
            return null;
        }

        // Detaches the ready set before the next ad loads, so the returned view is no longer held
        // here and a later loadAd does not destroy it.
        final PrvWebViewSet webViewSet = mWebViewSet;
        mWebViewSet = new PrvWebViewSet();

        // Counting restarts at zero for the next ad. The next entry is picked from the cached
        // response without a new request, and its view goes into the new empty set.
        mPageCounter.initial();
        prvLoadAd();

        return webViewSet.webView;
    }

    public int getPageCounterValue() {
        return mPageCounter.mCount;
    }

    public UdnAdMetaData getUdnAdMetaData() {
        return mSimpMatData.getAdMetaData();
    }

    /**
     * Both conditions are required. A loaded view does not show before the threshold is reached,
     * and reaching the threshold does not help before the page has finished loading.
     */
    public boolean canShowAd() {
        return mWebViewSet.isLoaded && mPageCounter.isApproachingShowAdCount();
    }

    public void increasePageCounter() {
        mPageCounter.increase();
    }

    public boolean isAdLoaded() {
        return mWebViewSet.isLoaded;
    }

    public boolean isApproachingShowAdCount() {
        return mPageCounter.isApproachingShowAdCount();
    }

    public void loadAd() {
        prvHttpGetAdData(false);
    }

    public void loadAd(boolean isFromTestArea) {
        prvHttpGetAdData(isFromTestArea);
    }

    public void setAdListener(UdnHybridAdPageListener listener) {
        mListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        mUdnAdUnitId = adUnitId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    //============ Private method begin ============
    private boolean prvCheckLoadAdArgument() {
        if (mUdnAdUnitId == null) {
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_AD_UNIT_ID, "Missing AD-Unit-Id");
            return false;
        }

        if (mDeviceId == null) {
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_DEVICE_ID, "Missing Device-Id");
            return false;
        }
        return true;
    }

    /**
     * Destroys any unshown view and clears the id tracking before the request, so a fresh response
     * starts with no loaded view.
     */
    private void prvHttpGetAdData(boolean isFromTestArea) {
        if (!prvCheckLoadAdArgument()) {
            return;
        }

        if (mWebViewSet.webView != null) {
            mWebViewSet.webView.destroy();
        }
        mWebViewSet = new PrvWebViewSet();
        mCounter2List.clear();

        final String url = Const.composeUrl(isFromTestArea, mUdnAdUnitId, mDeviceId);
        new PrvAsyncHttpGetStatic(this).execute(new AsyncHttpRequestPara(url));
    }

    /**
     * Checks the cached response, takes an id from mCounter2List for the response's id list, looks
     * up its entry and loads its URL. Every failure goes to onAdFailedToLoad, including failures
     * that follow getAdView.
     */
    private void prvLoadAd() {
        if (mPageAdData == null) {
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "prvLoadAd(): mPageAdData == null");
            return;
        }

        if (!mPageAdData.status()) {
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_JSON_STATUS_FALSE, mPageAdData.getErrMsg());
            return;
        }

        final List<String> idList = mPageAdData.getMatDataList().getIdList();
        final String id = mCounter2List.getNextId(idList);
        if (id == null) {
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "prvLoadAd(): id == null");
            return;
        }

        final SimpleMatterDataList.SimpleMatterData simpMatData = mPageAdData.getMatDataList().get(id);
        if (simpMatData == null) {
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "prvLoadAd(): simpMatData == null");
            return;
        }

        prvLoadWebView(simpMatData.getUrl());

        mSimpMatData = simpMatData;
    }

    /**
     * Stores the view in the current set, which onPageFinished compares against to tell the
     * current ad apart from earlier ones.
     */
    private void prvLoadWebView(String url) {
        WebView webView = new WebView(mContext);
        webView.setWebViewClient(new PrvWebViewClient());
        Utility.setWebView(webView);
        webView.loadUrl(url);
        mWebViewSet.webView = webView;
    }

    private void prvOnAdFailedToLoad(UdnAdErrorCode errorCode, String errMsg) {
        if (mListener != null) {
            mListener.onAdFailedToLoad(errorCode, errMsg);
        }
    }

    //============ Inner class begin ============
    private class PrvWebViewSet {
        private boolean isLoaded = false;
        private WebView webView;

        private PrvWebViewSet() {
        }
    }

    /**
     * Non-static, so it reads the outer mWebViewSet at callback time rather than the set that
     * existed when the view was created.
     */
    private class PrvWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A view that was handed out or replaced earlier can still finish loading; it must not
            // mark the new set as loaded.
            if (view != mWebViewSet.webView) {
                return;
            }
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // This flag is set only when the finished view belongs to the current set.
                    mWebViewSet.isLoaded = true;

                    if (mListener != null) {
                        mListener.onAdLoaded();
                    }
                }};
            r.run();
        }

        /**
         * Returning true stops the WebView from following the link; only the listener sees the
         * URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mListener != null) {
                mListener.onOverrideUrlLoading(url);
            }

            return true;
        }
    }

    //============ Static inner class begin ============
    private static class PrvAsyncHttpGetStatic extends AsyncHttpGetStatic<Context> {
        private final WeakReference<UdnHybridAdPage> mPageAdRef;

        private PrvAsyncHttpGetStatic(UdnHybridAdPage udnAdPage) {
            // Unlike the native ad task, this one passes the context, and the result is dropped if
            // the base class no longer holds it.
            super(udnAdPage.mContext);
            mPageAdRef = new WeakReference<>(udnAdPage);
        }

        @Override
        protected void onPostExecute(AsyncHttpRequestResult result) {
            super.onPostExecute(result);

            Context context = mCRef.get();
            if (context != null) {
                UdnHybridAdPage udnAdPage = mPageAdRef.get();
                if (udnAdPage != null) {
                    if (!result.isSuccess) {
                        udnAdPage.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_INTERNET, result.errMsg);
                        return;
                    }

                    try {
                        udnAdPage.mPageAdData = new PageAdData();
                        udnAdPage.mPageAdData.from(result.content, "Page");

                        // The threshold is set before the first pick, so canShowAd uses this
                        // response's page times.
                        udnAdPage.mPageCounter.setShowAdCount(udnAdPage.mPageAdData.getPageTimes());

                        udnAdPage.prvLoadAd();
                    } catch (AbsAdData.UdnAdParseJsonException e) {
                        e.printStackTrace();

                        Utility.logE("onPostExecute(): e = " + e);
                        udnAdPage.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_PARSE_JSON_EXCEPTION, e.toString());
                    }
                }
            }
        }
    }

    private static class PrvPageCounter {
        private int mCount = 0;
        private int mShowAdCount;

        private void increase() {
            ++mCount;
        }

        private void initial() {
            mCount = 0;
        }

        /**
         * With mShowAdCount 3, initial sets mCount to 0, and after two increase calls mCount is 2,
         * which meets 3 - 1, so the ad can show on the third page. A negative threshold never
         * allows it. A threshold of 0 or 1, including the unset default 0, allows it at once.
         */
        private boolean isApproachingShowAdCount() {
            // when mCount == mShowAdCount - 1,
            // it means it just went to the page which is the n'th page,
            // where n = mShowAdCount.

            return (mShowAdCount >= 0) && (mCount >= (mShowAdCount - 1));
        }

        private void setShowAdCount(int showAdCount) {
            mShowAdCount = showAdCount;
        }
    }
}
