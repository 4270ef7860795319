/*
 * Loads one interstitial ad ahead of time and hands it to InterstitialActivity for display. loadAd
 * fetches ad data over HTTP for the configured ad unit and device IDs, picks one entry through
 * AdShowCounter, and loads its URL into a fresh WebView kept in a static slot. When that page
 * finishes, the ad counts as loaded and onAdLoaded fires. show then launches the activity, which
 * takes the WebView out of the slot. The slot and the listener are static, so all instances share
 * one pending ad and one listener, and a new load discards an ad not yet shown.
 */
package com.galmebex.lib.hybridad.interstitial;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmebex.lib.hybridad.AdShowCounter;
import com.galmebex.lib.hybridad.Const;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.addata.AbsAdData;
import com.galmebex.lib.hybridad.addata.SimpleAdData;
import com.galmebex.lib.hybridad.addata.SimpleMatterDataList;
import com.galmebex.lib.hybridad.addata.UdnAdMetaData;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpGetStatic;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestPara;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestResult;

import java.lang.ref.WeakReference;
import java.util.List;

public class UdnHybridAdInterstitial {
    /**
     * Static so the activity can report onAdClosed; the latest setAdListener call on any instance
     * wins.
     */
    static UdnHybridAdInterstitialListener stListener;
    /**
     * Holds at most one preloaded WebView. It is null before a load, after the activity consumes
     * it, and after prvDestroyWebViewSet.
     */
    private static PrvWebViewSet stWebViewSet;
    /**
     * Weak, so a registered activity can still be garbage-collected.
     */
    private static WeakReference<InterstitialActivity> stInterstitialActivityRef;

    private final Context mContext;
    /**
     * Null until a fetch succeeds, so getUdnAdMetaData may be called only after a successful load.
     */
    private SimpleMatterDataList.SimpleMatterData mSimpMatData;
    private String mUdnAdUnitId;
    private String mDeviceId;

    public UdnHybridAdInterstitial(Context context) {
        mContext = context;
    }

    /**
     * Hands the WebView to the caller and empties the slot, so each loaded ad can be taken once,
     * and the caller then owns it. Returns null when nothing is pending.
     */
    static WebView consumeWebView() {
        WebView ret;

        if (stWebViewSet == null)
            ret = null;
        else {
            ret = stWebViewSet.webView;
            stWebViewSet = null;
        }

        return ret;
    }

    public UdnAdMetaData getUdnAdMetaData() {
        return mSimpMatData.getAdMetaData();
    }

    public boolean isLoaded() {
        // True only between the ad page finishing its load and the activity consuming the WebView.
        return stWebViewSet != null && stWebViewSet.isLoaded;
    }

    public void loadAd() {
        prvHttpGetAdData(false);
    }

    public void loadAd(boolean fromTestArea) {
        prvHttpGetAdData(fromTestArea);
    }

    static void registerInterstitialActivity(InterstitialActivity act) {
        stInterstitialActivityRef = new WeakReference<>(act);
    }

    public void setAdListener(UdnHybridAdInterstitialListener udnAdInterstitialListener) {
        stListener = udnAdInterstitialListener;
    }

    public void setAdUnitId(String udnAdUnitId) {
        mUdnAdUnitId = udnAdUnitId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void show() {
        show(new InterstitialActivity.InterstitialAdParameter());
    }

    public void show(InterstitialActivity.InterstitialAdParameter para) {
        // Requires a prior loadAd: with no pending WebView this only logs. The activity starts
        // even if the page has not finished loading.
        if (stWebViewSet == null) {
            Utility.logE("show(): stWebViewSet == null");
        } else
            InterstitialActivity.show(mContext, para);
    }

    static void unregisterInterstitialActivity() {
        stInterstitialActivityRef.clear();
        stInterstitialActivityRef = null;
    }

    private void prvHttpGetAdData(boolean fromTestArea) {
        // Any pending ad is destroyed first, even when an ID check below then fails.
        prvDestroyWebViewSet();

        // Both IDs must be set before loading. A missing one is reported through the listener,
        // with the unit ID checked first.
        if (mUdnAdUnitId == null)
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_AD_UNIT_ID, "Missing AD-Unit-Id");
        else if (mDeviceId == null)
            prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_DEVICE_ID, "Missing Device-Id");
        else {
            String url = Const.composeUrl(fromTestArea, mUdnAdUnitId, mDeviceId);

            // The request runs asynchronously, and its result returns in
            // PrvAsyncHttpGetStatic.onPostExecute.
            new PrvAsyncHttpGetStatic(this).execute(new AsyncHttpRequestPara(url));
        }
    }

    private static void prvDestroyWebViewSet() {
        if (stWebViewSet != null) {
            if (stWebViewSet.webView != null)
                stWebViewSet.webView.destroy();
            stWebViewSet = null;
        }
    }

    private void prvLoadWebView(String url) {
        prvDestroyWebViewSet();
        stWebViewSet = new PrvWebViewSet();

        // Built with this instance's context, which the activity later uses through
        // view.getContext().
        stWebViewSet.webView = new WebView(mContext);
        stWebViewSet.webView.setWebViewClient(new PrvWebViewClient());
        Utility.setWebView(stWebViewSet.webView);
        stWebViewSet.webView.loadUrl(url);
    }

    private void prvOnAdFailedToLoad(UdnAdErrorCode errCode, String errMsg) {
        if (stListener != null)
            stListener.onAdFailedToLoad(errCode, errMsg);
    }

    /**
     * Holds the context and the loader weakly, so a response that arrives after either is gone is
     * dropped without any listener call.
     */
    private static class PrvAsyncHttpGetStatic extends AsyncHttpGetStatic<Context> {
        private final WeakReference<UdnHybridAdInterstitial> mUdnAdInterstitialRef;

        private PrvAsyncHttpGetStatic(UdnHybridAdInterstitial adInterstitial) {
            super(adInterstitial.mContext);

            mUdnAdInterstitialRef = new WeakReference<>(adInterstitial);
        }

        @Override
        protected void onPostExecute(AsyncHttpRequestResult result) {
            super.onPostExecute(result);

            Context context = mCRef.get();

            if (context != null) {
                UdnHybridAdInterstitial adInterstitial = mUdnAdInterstitialRef.get();

                if (adInterstitial != null) {
                    SimpleAdData simpAdData;

                    if (!result.isSuccess)
                        adInterstitial.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_INTERNET, result.errMsg);
                    else {
                        try {
                            simpAdData = new SimpleAdData();
                            // Parses the body with the "Interstitial_" prefix. A parse exception
                            // and a false status each produce their own error code.
                            simpAdData.from(result.content, "Interstitial_");

                            if (!simpAdData.status()) {
                                adInterstitial.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_JSON_STATUS_FALSE, simpAdData.getErrMsg());
                                return;
                            }
                        } catch (AbsAdData.UdnAdParseJsonException e) {
                            e.printStackTrace();

                            Utility.logE("onPostExecute(): e = " + e);
                            adInterstitial.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_PARSE_JSON_EXCEPTION, e.toString());

                            return;
                        }

                        SimpleMatterDataList.SimpleMatterData simpMatData = null;
                        List<String> idList;
                        String id;

                        idList = simpAdData.getMatDataList().getIdList();
                        // AdShowCounter chooses which returned entry to show next. A null id, or
                        // an id with no matching entry, is reported as an unexpected error.
                        id = new AdShowCounter.Counter2List().getNextId(idList);
                        if (id != null)
                            simpMatData = simpAdData.getMatDataList().get(id);

                        if (id == null)
                            adInterstitial.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "onPostExecute(): id == null");
                        else if (simpMatData == null)
                            adInterstitial.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "onPostExecute(): simpMatData == null");
                        else {
                            // Starts the page load; onAdLoaded fires later from PrvWebViewClient
                            // once the page finishes.
                            adInterstitial.prvLoadWebView(simpMatData.getUrl());
                            adInterstitial.mSimpMatData = simpMatData;
                        }
                    }
                }
            }
        }
    }

    private class PrvWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The identity check ignores events from a WebView that was replaced or consumed, so
            // only the current pending load can set isLoaded and notify the listener.
            if (stWebViewSet != null && stWebViewSet.webView == view) {
                stWebViewSet.isLoaded = true;

                if (stListener != null)
                    stListener.onAdLoaded();
            }
        }
    }

    private static class PrvWebViewSet {
        private WebView webView;
        private boolean isLoaded = false;
    }
}
