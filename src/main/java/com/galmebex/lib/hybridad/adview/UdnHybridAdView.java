/*
 * Shows one banner ad inside a RelativeLayout by fetching ad JSON over HTTP, picking one creative
 * from it and rendering that creative's URL in a WebView sized to the chosen banner. The caller
 * sets the size, unit id, device id and listener, then calls loadAd. prvHttpGetAdData checks those
 * inputs and starts PrvAsyncHttpGetStatic; its onPostExecute parses the reply into mSimpAdData and
 * calls prvLoadAd, which asks mCounter2List for the next creative id and passes that creative's
 * URL to prvLoadWebView. The first load attaches its WebView at once, while later loads and
 * replaceAd fill off-screen sets that showReloadAd or showReplaceAd swap in. PrvWebViewClient
 * marks a set loaded and tells the listener once its page finishes.
 */
package com.galmebex.lib.hybridad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galmebex.lib.hybridad.AdShowCounter;
import com.galmebex.lib.hybridad.Const;
import com.galmebex.lib.hybridad.SizeDp;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.addata.AbsAdData;
import com.galmebex.lib.hybridad.addata.SimpleAdData;
import com.galmebex.lib.hybridad.addata.SimpleMatterDataList;
import com.galmebex.lib.hybridad.addata.UdnAdMetaData;
import com.galmebex.lib.hybridad.ericlib.Size2D;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpGetStatic;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestPara;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestResult;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 本类中有两个较特殊的用词
 * AD-Size --- 廣告的尺寸
 * AD-Unit-Id --- 廣告單元的識別碼
 *
 * 使用AD-Size指示AD要載入多大的尺寸
 */
public class UdnHybridAdView extends RelativeLayout {
    /**
     * Stays null until setAdSize, and prvCheckLoadAdArgument refuses every load while it is null.
     */
    private UdnAdViewSize mUdnAdViewSize;
    /**
     * setAdSize writes the dp width and height here; they are converted to pixels each time a
     * WebView is added.
     */
    private SizeDp mSizeDp = new SizeDp();
    private String mUdnAdUnitId;
    private String mDeviceId;

    /**
     * The set whose WebView is on screen; the reload and replace sets below hold WebViews loaded
     * off-screen until they are swapped in here.
     */
    private PrvWebViewSet mWebViewSet = new PrvWebViewSet();
    private PrvWebViewSet mReloadWebViewSet = new PrvWebViewSet();
    private PrvWebViewSet mReplaceWebViewSet = new PrvWebViewSet();

    /**
     * Set by the first accepted loadAd so that later calls run as reloads; a failed normal-mode
     * load sets it back to false, so the next call is normal again.
     */
    private boolean mIsLoadAdCalled = false;
    private UdnHybridAdViewListener mListener;

    // 最近一次交給WebView載入的廣告素材資料
    // 供getUdnAdMetaData取得AdMetaData
    private SimpleMatterDataList.SimpleMatterData mSimpMatData;

    // 暫存由json得來的一些廣告層級的資料
    private SimpleAdData mSimpAdData;

    // 用來依序挑選下一個要載入的廣告素材id
    private final AdShowCounter.Counter2List mCounter2List = new AdShowCounter.Counter2List();

    public enum UdnAdViewSize {
        BANNER_320_100,
        BANNER_300_250,
        BANNER_728_90
    }

    /**
     * isLoaded turns true only in PrvWebViewClient.onPageFinished for this set's own WebView.
     */
    private class PrvWebViewSet {
        private String url;
        private WebView webView;
        private boolean isLoaded = false;
    }

    private enum PrvLoadAdMode {
        LOAD_AD_MODE_NORMAL,
        LOAD_AD_MODE_RELOAD,
        LOAD_AD_MODE_REPLACE
    }

    public UdnHybridAdView(Context context) {
        super(context);
    }

    public UdnHybridAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UdnHybridAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public UdnHybridAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Needs prvLoadAd to have chosen a creative first, because mSimpMatData is null until then.
     */
    public UdnAdMetaData getUdnAdMetaData() {
        return mSimpMatData.getAdMetaData();
    }

    public boolean hasReloadAd() {
        return prvHasXXXAd(mReloadWebViewSet);
    }

    public boolean hasReplaceAd() {
        return prvHasXXXAd(mReplaceWebViewSet);
    }

    /**
     * Reports only whether the on-screen WebView has finished its page, not the off-screen sets.
     */
    public boolean isLoaded() {
        return mWebViewSet.isLoaded; }

    /**
     * The first call runs in normal mode; every later call runs in reload mode (see
     * prvDecideLoadAdMode).
     */
    public void loadAd() {
        prvHttpGetAdData(false, prvDecideLoadAdMode());
    }

    /**
     * fromTestArea only changes the URL that Const.composeUrl builds.
     */
    public void loadAd(boolean fromTestArea) {
        prvHttpGetAdData(fromTestArea, prvDecideLoadAdMode());
    }

    /**
     * Sends no HTTP request: it reuses mSimpAdData from the last fetch and asks the counter for
     * the next creative, so it fails with UNEXPECTED_ERR if no fetch has filled the data yet.
     */
    public void replaceAd() {
        prvLoadAd(PrvLoadAdMode.LOAD_AD_MODE_REPLACE);
    }

    public void setAdListener(UdnHybridAdViewListener udnAdViewListener) {
        mListener = udnAdViewListener;
    }

    /**
     * Keeps the enum for the argument check and the size label, and fills mSizeDp in place.
     */
    public void setAdSize(UdnAdViewSize udnAdViewSize) {
        mUdnAdViewSize = udnAdViewSize;
        setAdSize(mUdnAdViewSize, mSizeDp);
    }

    /**
     * Writes dp dimensions into the caller's Size2D; for example, BANNER_300_250 sets width 300
     * and height 250.
     */
    public static void setAdSize(UdnAdViewSize udnAdViewSize, Size2D size2D) {
        switch (udnAdViewSize) {
            case BANNER_320_100:
                size2D.width = 320;
                size2D.height = 100;
                break;
            case BANNER_300_250:
                size2D.width = 300;
                size2D.height = 250;
                break;
            case BANNER_728_90:
                size2D.width = 728;
                size2D.height = 90;
                break;
        }
    }

    public void setAdUnitId(String udnAdUnitId) {
        mUdnAdUnitId = udnAdUnitId;
    }

    public void setDeviceId(String deviceId){
        mDeviceId = deviceId;
    }

    /**
     * Swaps in only after the off-screen page has finished, then empties the reload set so
     * hasReloadAd turns false until the next reload finishes.
     */
    public void showReloadAd() {
        if (hasReloadAd()){
            prvShowXXXAd(mReloadWebViewSet);
            mReloadWebViewSet = new PrvWebViewSet();
        }
    }

    /**
     * Emptying the set matters because prvHttpGetAdData destroys whatever WebView is left in
     * mReplaceWebViewSet, and that would now be the one on screen.
     */
    public void showReplaceAd() {
        if (hasReplaceAd()){
            prvShowXXXAd(mReplaceWebViewSet);
            mReplaceWebViewSet = new PrvWebViewSet();
        }
    }

    /**
     * Destroys the current WebView before adding the new one at the pixel size, then takes over
     * the whole set, including its url and isLoaded.
     */
    private void prvShowXXXAd(PrvWebViewSet webViewSet) {
        if (mWebViewSet.webView != null) {
            removeView(mWebViewSet.webView);
            mWebViewSet.webView.destroy();
        }
        addView(
                webViewSet.webView,
                mSizeDp.getWidthPixel(getContext()),
                mSizeDp.getHeightPixel(getContext())
        );
        mWebViewSet = webViewSet;
    }

    /**
     * 當回傳false時，表示loadAd的引數有錯誤
     * 不應該繼續loadAd
     */
    private boolean prvCheckLoadAdArgument(PrvLoadAdMode loadAdMode) {
        // Checks size, then unit id, then device id; only the first missing one is reported to the
        // listener.
        boolean ret = false;
        if (mUdnAdViewSize == null) {
            prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_AD_SIZE, "Missing AD-Size");
        } else if (mUdnAdUnitId == null) {
            prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_AD_UNIT_ID, "Missing AD-Unit-Id");
        } else if (mDeviceId == null) {
            prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_DEVICE_ID, "Missing Device-Id");
        } else {
            ret = true;
        }
        return ret;
    }

    private PrvLoadAdMode prvDecideLoadAdMode() {
        return mIsLoadAdCalled ? PrvLoadAdMode.LOAD_AD_MODE_RELOAD : PrvLoadAdMode.LOAD_AD_MODE_NORMAL;
    }

    private String prvGetBannerSizeString(UdnAdViewSize udnAdViewSize) {
        String ret = "????????";
        switch (udnAdViewSize) {
            case BANNER_320_100: ret = "Banner_320x100"; break;
            case BANNER_300_250: ret = "Banner_300x250"; break;
            case BANNER_728_90: ret = "Banner_728x90(pad)"; break;
        }
        return ret;
    }

    private boolean prvHasXXXAd(PrvWebViewSet webViewSet) {
        return (webViewSet != null && webViewSet.isLoaded);
    }

    private void prvHttpGetAdData(boolean fromTestArea, PrvLoadAdMode loadAdMode) {
        if (prvCheckLoadAdArgument(loadAdMode)) {
            // On repeat calls, any pending replace WebView is destroyed and the counter is
            // cleared, so picking starts over on the list from the new response.
            if (mIsLoadAdCalled) {
                if (mReplaceWebViewSet.webView != null) {
                    mReplaceWebViewSet.webView.destroy();
                }
                mReplaceWebViewSet = new PrvWebViewSet();
                mCounter2List.clear();
            } else {
                mIsLoadAdCalled = true;
            }

            String url = Const.composeUrl(fromTestArea, mUdnAdUnitId, mDeviceId);
            // The task carries the mode chosen now, so the reply is handled in that mode even if
            // more calls are made before it arrives.
            PrvAsyncHttpGetStatic task = new PrvAsyncHttpGetStatic(this, loadAdMode);
            task.execute(new AsyncHttpRequestPara(url));
        }
    }

    /**
     * 這一段是載入不同的AD的地方
     */
    private void prvLoadAd(PrvLoadAdMode loadAdMode) {
        if (mSimpAdData == null) {
            prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR,
                    "prvLoadAd(): mSimpAdData == null");
        } else {
            if (!mSimpAdData.status()){
                prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_JSON_STATUS_FALSE,
                        mSimpAdData.getErrMsg());
            } else {
                List<String> idList = mSimpAdData.getMatDataList().getIdList();
                // mCounter2List chooses which id of the current list comes next; null means it
                // gave no id.
                String id = mCounter2List.getNextId(idList);
                if (id == null) {
                    prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR,
                            "prvLoadAd(): id == null");
                } else {
                    SimpleMatterDataList.SimpleMatterData simpMatData = mSimpAdData.getMatDataList().get(id);
                    if (simpMatData == null) {
                        prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR,
                                "prvLoadAd(): simpMatData == null");
                    } else {
                        // A replace that would load the same URL as the one on screen is reported
                        // as REPLACE_UNCHANGED and loads nothing.
                        if (loadAdMode.equals(PrvLoadAdMode.LOAD_AD_MODE_REPLACE) && simpMatData.getUrl().equals(mWebViewSet.url)) {
                            prvOnAdFailedToLoad(loadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_REPLACE_UNCHANGED,
                                    "Replace unchanged");
                        } else {
                            prvLoadWebView(simpMatData.getUrl(), loadAdMode);
                            // Recorded after the WebView starts loading so that getUdnAdMetaData
                            // describes the most recently chosen creative.
                            mSimpMatData = simpMatData;
                        }
                    }
                }
            }
        }
    }

    /**
     * 真正与WebView互动的地方
     */
    private void prvLoadWebView(String url, PrvLoadAdMode loadAdMode) {
        // Each load builds a fresh WebView whose client carries the mode, so onPageFinished knows
        // which set to flag.
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new PrvWebViewClient(loadAdMode));
        Utility.setWebView(webView);
        Utility.disableWebViewScrollBars(webView);
        Utility.disableWebViewScroll(webView);
        webView.loadUrl(url);

        // Only normal mode attaches the view now; reload and replace keep it off-screen until a
        // show call.
        switch (loadAdMode) {
            case LOAD_AD_MODE_NORMAL:
                mWebViewSet.url = url;
                mWebViewSet.webView = webView;
                addView(
                        mWebViewSet.webView,
                        mSizeDp.getWidthPixel(getContext()),
                        mSizeDp.getHeightPixel(getContext())
                );
                break;
            case LOAD_AD_MODE_RELOAD:
                mReloadWebViewSet.url = url;
                mReloadWebViewSet.webView = webView;
                // The reload set survives if it was never shown, so isLoaded is reset here to keep
                // hasReloadAd false until the new page finishes.
                mReloadWebViewSet.isLoaded = false;
                break;
            case LOAD_AD_MODE_REPLACE:
                mReplaceWebViewSet.url = url;
                mReplaceWebViewSet.webView = webView;
                break;
        }
    }

    /**
     * The flag reset comes before the listener check, so it happens even when no listener is set;
     * replace failures go to onAdFailedToReplace, while normal and reload failures go to
     * onAdFailedToLoad.
     */
    private void prvOnAdFailedToLoad(PrvLoadAdMode loadAdMode, UdnAdErrorCode err, String msg) {
        if (loadAdMode == PrvLoadAdMode.LOAD_AD_MODE_NORMAL) {
            mIsLoadAdCalled = false;
        }
        if (mListener == null) return;

        switch (loadAdMode) {
            case LOAD_AD_MODE_REPLACE:
                mListener.onAdFailedToReplace(err, msg);
                break;
            default:
                mListener.onAdFailedToLoad(err, msg);
                break;
        }
    }

    /**
     * Static, and holding the view only weakly, so a pending request does not keep the view alive;
     * the result is dropped if the context or the view has been collected.
     */
    private static class PrvAsyncHttpGetStatic extends AsyncHttpGetStatic<Context> {
        private final WeakReference<UdnHybridAdView> mUdnAdViewRef;
        private final PrvLoadAdMode mLoadAdMode;

        private PrvAsyncHttpGetStatic(UdnHybridAdView adView, PrvLoadAdMode loadAdMode) {

            super(adView.getContext());
            mUdnAdViewRef = new WeakReference<>(adView);
            mLoadAdMode = loadAdMode;
        }

        @Override
        protected void onPostExecute(AsyncHttpRequestResult result) {
            super.onPostExecute(result);

            Context context = mCRef.get();
            if (context == null) return;

            UdnHybridAdView adView = mUdnAdViewRef.get();
            if (adView == null) return;

            if (!result.isSuccess) {
                adView.prvOnAdFailedToLoad(mLoadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_INTERNET, result.errMsg);
            } else {
                try {
                    // A new SimpleAdData replaces the old one before parsing, so later replaceAd
                    // calls draw from this response; the banner-size label goes to the parser with
                    // the JSON.
                    adView.mSimpAdData = new SimpleAdData();
                    adView.mSimpAdData.from(result.content, adView.prvGetBannerSizeString(adView.mUdnAdViewSize));
                    adView.prvLoadAd(mLoadAdMode);

                } catch (AbsAdData.UdnAdParseJsonException e) {
                    e.printStackTrace();
                    Utility.logE("onPostExecute(): e = " + e);
                    adView.prvOnAdFailedToLoad(mLoadAdMode, UdnAdErrorCode.UDN_AD_ERR_CODE_PARSE_JSON_EXCEPTION, e.toString());
                }
            }
        }
    }

    /**
     * Non-static, because it updates the enclosing view's sets and calls its listener.
     */
    private class PrvWebViewClient extends WebViewClient {
        private final PrvLoadAdMode mLoadAdMode;

        private PrvWebViewClient(PrvLoadAdMode loadAdMode) {
            mLoadAdMode = loadAdMode;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            switch (mLoadAdMode) {
                case LOAD_AD_MODE_NORMAL:
                    // Normal mode has no identity check, so the on-screen set is flagged whichever
                    // WebView finishes.
                    mWebViewSet.isLoaded = true;
                    break;
                case LOAD_AD_MODE_RELOAD:
                    // A WebView that was superseded before finishing is ignored, with no flag and
                    // no callback.
                    if (view != mReloadWebViewSet.webView) {
                        Utility.logE("onPageFinished(): view != mReloadWebViewSet.webView");
                        return;
                    }
                    mReloadWebViewSet.isLoaded = true;
                    break;

                case LOAD_AD_MODE_REPLACE:
                    if (view != mReplaceWebViewSet.webView) {
                        Utility.logE("onPageFinished(): view != mReplaceWebViewSet.webView");
                        return;
                    }
                    mReplaceWebViewSet.isLoaded = true;
                    break;
            }

            // A reload that finishes is reported as onAdLoaded, the same as a first load; only
            // replace has its own callback.
            if (mListener != null) {
                switch (mLoadAdMode) {
                    case LOAD_AD_MODE_NORMAL:
                    case LOAD_AD_MODE_RELOAD:
                        mListener.onAdLoaded();
                        break;
                    case LOAD_AD_MODE_REPLACE:
                        mListener.onAdReplaced();
                        break;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mListener != null) {
                mListener.onOverrideUrlLoading(url);
            }
            return true;
        }
    }
}
