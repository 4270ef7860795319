/*
 * Loads a native ad for one ad unit and device. loadAd builds a URL from the unit id and device id
 * and starts an asynchronous HTTP GET. The result is parsed into mNativeAdData, and one matter
 * entry is picked from it and reported through onAdLoaded. replaceAd skips the network and picks
 * again from the already parsed response, reporting onAdReplaced or onAdFailedToReplace. The unit
 * id and device id must be set before loadAd, and a load must succeed before replaceAd has data to
 * pick from.
 */
package com.galmebex.lib.hybridad.nativead;

import android.content.Context;

import com.galmebex.lib.hybridad.AdShowCounter;
import com.galmebex.lib.hybridad.Const;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.addata.AbsAdData;
import com.galmebex.lib.hybridad.addata.NativeAdData;
import com.galmebex.lib.hybridad.addata.NativeMatterDataList;
import com.galmebex.lib.hybridad.addata.UdnAdMetaData;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpGetStatic;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestPara;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestResult;

import java.lang.ref.WeakReference;
import java.util.List;

public class UdnHybridAdNative {
    /**
     * Hands out matter ids from the response's id list. Nothing in this class clears it, so its
     * state carries across the first load and every replace.
     */
    private final AdShowCounter.Counter2List mCounter2List = new AdShowCounter.Counter2List();

    private String mDeviceId;
    private String mUdnAdUnitId;
    private UdnHybridAdNativeListener mListener;

    /**
     * The whole parsed response from the last fetch. replaceAd reads it again, so it stays set
     * until the next fetch overwrites it.
     */
    private NativeAdData mNativeAdData;
    /**
     * The matter entry currently exposed to the caller. It changes only after a pick succeeds, so
     * a failed load or replace leaves the previous entry in place.
     */
    private NativeMatterDataList.NativeMatterData mNativeMatData;

    //============ Public method begin ============
    public NativeMatterDataList.NativeMatterData getNativeMatterData() {
        return mNativeMatData;
    }

    public UdnAdMetaData getUdnAdMetaData() {
        return mNativeMatData.getAdMetaData();
    }

    public void loadAd() {
        prvHttpGetAdData(false);
    }

    public void loadAd(boolean isFromTestArea) {
        prvHttpGetAdData(isFromTestArea);
    }

    /**
     * Picks again from the cached response without a new request. If no response has been parsed
     * yet, it fails with the unexpected-error code.
     */
    public void replaceAd() {
        prvLoadAd2(true);
    }

    public void setAdListener(UdnHybridAdNativeListener listener) {
        mListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        mUdnAdUnitId = adUnitId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    //============ Private method begin ============
    private void prvOnAdFailedToLoad(boolean isReplace, UdnAdErrorCode errorCode, String errMsg) {
        if (mListener != null) {
            if (isReplace) {
                mListener.onAdFailedToReplace(errorCode, errMsg);
            } else {
                mListener.onAdFailedToLoad(errorCode, errMsg);
            }
        }
    }

    /**
     * Checks the unit id before the device id, so a caller missing both gets only the missing unit
     * id error. Failures here are always reported as load failures.
     */
    private void prvHttpGetAdData(boolean isFromTestArea) {
        if (mUdnAdUnitId == null) {
            prvOnAdFailedToLoad(false, UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_AD_UNIT_ID, "Missing AD-Unit-Id");
            return;
        }

        if (mDeviceId == null) {
            prvOnAdFailedToLoad(false, UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_DEVICE_ID, "Missing Device-Id");
            return;
        }

        final String url = Const.composeUrl(isFromTestArea, mUdnAdUnitId, mDeviceId);
        // The task keeps only a weak reference to this object, so a result arriving after the
        // object has been collected is ignored.
        new PrvAsyncHttpGetStatic(this).execute(new AsyncHttpRequestPara(url));
    }

    /**
     * Shared by load and replace. It checks the cached response, asks mCounter2List for an id from
     * the response's id list, then looks up that id's entry. Each failing step reports through the
     * callback chosen by isReplace.
     */
    private void prvLoadAd2(boolean isReplace) {
        if (mNativeAdData == null) {
            prvOnAdFailedToLoad(isReplace, UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "prvLoadAd2(): mNativeAdData == null");
            return;
        }

        if (!mNativeAdData.status()) {
            prvOnAdFailedToLoad(isReplace, UdnAdErrorCode.UDN_AD_ERR_CODE_JSON_STATUS_FALSE, mNativeAdData.getErrMsg());
            return;
        }

        final List<String> idList = mNativeAdData.getMatDataList().getIdList();
        final String id = mCounter2List.getNextId(idList);
        if (id == null) {
            prvOnAdFailedToLoad(isReplace, UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "prvLoadAd2(): id == null");
            return;
        }

        final NativeMatterDataList.NativeMatterData nativeMatData = mNativeAdData.getMatDataList().get(id);
        if (nativeMatData == null) {
            prvOnAdFailedToLoad(isReplace, UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "prvLoadAd2(): nativeMatData == null");
            return;
        }

        // For a replace, a picked entry equal to the current one counts as a failure. The current
        // entry is kept and onAdFailedToReplace gets the replace-unchanged code.
        if (isReplace) {
            if ((mNativeMatData != null) && mNativeMatData.equals(nativeMatData)) {
                prvOnAdFailedToLoad(isReplace, UdnAdErrorCode.UDN_AD_ERR_CODE_REPLACE_UNCHANGED, "Replace unchanged");
                return;
            }

            mNativeMatData = nativeMatData;

            if (mListener != null) {
                mListener.onAdReplaced();
            }
            return;
        }

        mNativeMatData = nativeMatData;
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }


    //============ Static inner class begin ============
    private static class PrvAsyncHttpGetStatic extends AsyncHttpGetStatic<Context> {
        private final WeakReference<UdnHybridAdNative> mUdnAdNativeRef;

        private PrvAsyncHttpGetStatic(UdnHybridAdNative udnAdNative) {
            // Passes no context to the base task, so this handler checks only the ad reference
            // before using the result.
            super(null);
            mUdnAdNativeRef = new WeakReference<>(udnAdNative);
        }

        @Override
        protected void onPostExecute(AsyncHttpRequestResult result) {
            super.onPostExecute(result);

            UdnHybridAdNative udnAdNative = mUdnAdNativeRef.get();
            if (udnAdNative != null) {
                // On a network failure the earlier mNativeAdData and mNativeMatData stay
                // untouched.
                if (!result.isSuccess) {
                    udnAdNative.prvOnAdFailedToLoad(false, UdnAdErrorCode.UDN_AD_ERR_CODE_INTERNET, result.errMsg);
                    return;
                }

                try {
                    // The new object is assigned before parsing, so it replaces the earlier
                    // response even when from throws.
                    udnAdNative.mNativeAdData = new NativeAdData();
                    udnAdNative.mNativeAdData.from(result.content, "Native");
                    // Passes false so that a successful pick is reported through onAdLoaded.
                    udnAdNative.prvLoadAd2(false);
                } catch (AbsAdData.UdnAdParseJsonException e) {
                    e.printStackTrace();

                    Utility.logE("onPostExecute(): e = " + e);
                    udnAdNative.prvOnAdFailedToLoad(false, UdnAdErrorCode.UDN_AD_ERR_CODE_PARSE_JSON_EXCEPTION, e.toString());
                }
            }
        }
    }
}
