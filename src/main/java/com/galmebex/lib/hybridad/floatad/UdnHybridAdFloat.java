/*
 * Drives a floating ad made of an optional main view and a small square button view. loadAd checks
 * the ad-unit and device ids, fetches the ad data over HTTP, picks one matter entry, and starts
 * loading the main view's web content and the button image side by side. Each finished part
 * reports to prvCheckAllLoaded, which tells the listener the ad is loaded once every part that
 * entry needs is ready. show fades the views in, and a timer plus a handler then drive the later
 * motion: the main view shrinks into the button, the button slides away while the host scrolls and
 * returns afterwards, and a right fling sends everything off before the button falls back in.
 * Timer tasks only post messages to the handler, so the view work runs on the thread that built
 * this object, and nothing is scheduled unless onResume has created the timer.
 */
package com.galmebex.lib.hybridad.floatad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.galmebex.lib.hybridad.AdShowCounter;
import com.galmebex.lib.hybridad.Const;
import com.galmebex.lib.hybridad.R;
import com.galmebex.lib.hybridad.UdnAdErrorCode;
import com.galmebex.lib.hybridad.addata.AbsAdData;
import com.galmebex.lib.hybridad.addata.FloatAdData;
import com.galmebex.lib.hybridad.addata.FloatMatterDataList;
import com.galmebex.lib.hybridad.addata.UdnAdMetaData;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncDownloadToByteArrayStatic;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpGetStatic;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestPara;
import com.galmebex.lib.hybridad.ericlib.asynctask.AsyncHttpRequestResult;
import com.galmebex.lib.hybridad.ericlib.view.ViewEx;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UdnHybridAdFloat {
    private final Context mContext;

    private final UdnHybridFloatMainView mFmvMainView;
    private final PrvUdnHybridFloatButtonViewSet mFbvButtonViewSet;

    /**
     * Set only by PrvAsyncHttpGetStatic after a successful fetch and parse. show,
     * getUdnAdMetaData, prvCheckAllLoaded, prvAllViewDisappearToRight and the button's click
     * listener all read it, so they rely on a completed load.
     */
    private FloatMatterDataList.FloatMatterData mFloatMatData;

    private String mDeviceId;
    private String mUdnAdUnitId;

    /**
     * Set to true the first time the main view starts shrinking into the button and never cleared
     * in this class. onFlingRight ignores flings until then.
     */
    private boolean mIsMainViewDisappearToButtonViewDone = false;

    /**
     * Null while paused. onResume creates it and onPause cancels and drops it, so every
     * prvTimerSchedule call does nothing in between.
     */
    private PrvTimer mTimer;
    private PrvHandler mHandler;

    private UdnHybridAdFloatListener mListener;

    /**
     * The button must already carry MarginLayoutParams, because the slide animations read its
     * rightMargin. Otherwise an IllegalStateException is thrown before any field is set.
     * prvProcessView leaves both views GONE until show is called.
     */
    public UdnHybridAdFloat(Context c, @NonNull UdnHybridFloatMainView fmvMainView, @NonNull UdnHybridFloatButtonView fbvButtonView) {
        if (!(fbvButtonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            throw new IllegalStateException("fbvButtonView.getLayoutParams() should be instanceof ViewGroup.MarginLayoutParams");
        }

        mContext = c;
        mFmvMainView = fmvMainView;
        mFbvButtonViewSet = new PrvUdnHybridFloatButtonViewSet(fbvButtonView);
        mHandler = new PrvHandler(this);

        prvProcessView();
    }

    /**
     * Acts only when the button is not already visible. Visibility is set first so the on-screen
     * location can be read. The start offset is the screen width minus the button's x, and three
     * button heights upward. For example, with a 1080px screen, x of 900 and height 60, the button
     * moves from 180px right and 180px up to its place, linearly over 500ms.
     */
    public void buttonAppearFallingDown() {
        if (mFbvButtonViewSet.fbvButtonView.getVisibility() != View.VISIBLE) {
            mFbvButtonViewSet.fbvButtonView.setVisibility(View.VISIBLE);

            ViewEx.ScreenLoc screenLoc = ViewEx.getLocationOnScreen(mFbvButtonViewSet.fbvButtonView);

            float fromX = Utility.getDisplayMetrics(mContext).widthPixels - screenLoc.x;
            float toX = 0;
            float fromY = - mFbvButtonViewSet.fbvButtonView.getHeight() * 3;
            float toY = 0;

            // A button whose left edge lies past the screen width would give a negative offset, so
            // the horizontal start is clamped to zero.
            if (fromX < 0) {
                fromX = 0;
            }

            final TranslateAnimation tranAnim = new TranslateAnimation(fromX, toX, fromY, toY);
            tranAnim.setInterpolator(new LinearInterpolator());
            tranAnim.setDuration(500);

            mFbvButtonViewSet.fbvButtonView.startAnimation(tranAnim);
        }
    }

    /**
     * Starts the button shifted right by its width plus its right margin. For example, 60 + 16
     * moves it in from 76px to the right over 500ms. Unlike the falling entry, visibility is only
     * set to VISIBLE by PrvAnimationListener when the animation ends.
     */
    public void buttonAppearFromRight() {
        if (mFbvButtonViewSet.fbvButtonView.getVisibility() != View.VISIBLE) {
            final ViewGroup.MarginLayoutParams mlPara = (ViewGroup.MarginLayoutParams) mFbvButtonViewSet.fbvButtonView.getLayoutParams();

            float fromX = mFbvButtonViewSet.fbvButtonView.getWidth() + mlPara.rightMargin;
            float toX = 0;
            float fromY = 0;
            float toY = 0;

            final TranslateAnimation tranAnim = new TranslateAnimation(fromX, toX, fromY, toY);
            tranAnim.setInterpolator(new LinearInterpolator());
            tranAnim.setDuration(500);
            tranAnim.setAnimationListener(new PrvAnimationListener(mFbvButtonViewSet.fbvButtonView, View.VISIBLE));

            mFbvButtonViewSet.fbvButtonView.startAnimation(tranAnim);
        }
    }
    
    /**
     * Returns the metadata of the matter entry chosen by the last successful load.
     */
    public UdnAdMetaData getUdnAdMetaData() {
        return mFloatMatData.getAdMetaData();
    }

    public void loadAd() {
        prvHttpGetAdData(false);
    }

    public void loadAd(boolean isTestUrl) {
        prvHttpGetAdData(isTestUrl);
    }

    /**
     * Cancelling the Timer also drops any pending shrink or reappear task, so one scheduled before
     * a pause never fires after it.
     */
    public void onPause() {
        prvTimerDestroy();
    }

    /**
     * Does nothing if a timer already exists, so repeated resumes keep the same timer and its
     * pending tasks.
     */
    public void onResume() {
        prvTimerCreate();
    }

    public void setAdListener(UdnHybridAdFloatListener udnAdFloatListener) {
        mListener = udnAdFloatListener;
    }

    public void setAdUnitId(String udnAdUnitId) {
        mUdnAdUnitId = udnAdUnitId;
    }
    
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * While scrolling, any pending reappear is dropped and the button slides out. When scrolling
     * stops, a reappearance is queued for 500ms later. Each new queueing cancels the previous one,
     * so a burst of stop events leads to a single reappearance.
     */
    public void setScrollState(boolean isScrolling) {
        if (isScrolling) {
            // disappear
            prvTimerCancelButtonViewAppear();
            prvButtonViewDisappearToRight();
        } else {
            // appear
            prvTimerScheduleButtonViewAppearAfterScroll();
        }
    }

    /**
     * When the entry has a main view, that view fades in, and the runnable handed to
     * prepareAnimation schedules its shrink two seconds later. The button fades in whether or not
     * a main view exists.
     */
    public void show() {
        if (mFloatMatData.hasMainView()) {
            mFmvMainView.setVisibility(View.VISIBLE);

            Runnable runOnEnd = new Runnable() {
                @Override
                public void run() {
                    prvTimerScheduleMainViewDisappear();
                }
            };
            Animation anim = Utility.prepareAnimation(mContext, R.anim.alpha_in_500, runOnEnd);
            mFmvMainView.startAnimation(anim);
        }
        
        mFbvButtonViewSet.fbvButtonView.setVisibility(View.VISIBLE);

        final Animation anim = Utility.prepareAnimation(mContext, R.anim.alpha_in_500, null);
        mFbvButtonViewSet.fbvButtonView.startAnimation(anim);
    }

    /**
     * The labelled loop serves only as a block that can be left early. The ad counts as loaded
     * when the button image is set and, if the entry has a main view, that view reports loaded.
     * Both the image download and the main-view listener call this, so whichever finishes last
     * triggers onAdLoaded.
     */
    private void prvCheckAllLoaded() {
        boolean isAllLoaded = false;

        outside_while_block:
        while (true) {
            if (mFloatMatData.hasMainView()) {
                if (!mFmvMainView.isLoaded()) {
                    break;
                }
            }

            if (!mFbvButtonViewSet.isLoaded) {
                break;
            }

            isAllLoaded = true;
            break;
        }

        if (isAllLoaded) {
            if (mListener != null) {
                mListener.onAdLoaded();
            }
        }
    }
    
    /**
     * Used for a right fling after the shrink. Once the button's slide-out ends, it becomes GONE
     * and a falling reappearance is queued for one second later.
     */
    private void prvAllViewDisappearToRight() {
        if (mFloatMatData.hasMainView()) {
            mFmvMainView.disappearToRight();
        }

        Runnable runOnEnd = new Runnable() {
            @Override
            public void run() {
                mFbvButtonViewSet.fbvButtonView.setVisibility(View.GONE);
                prvTimerScheduleButtonViewAppearAfterSwipeOut();
            }
        };
        final Animation anim = Utility.prepareAnimation(mContext, R.anim.translate_out_to_right_500, runOnEnd);
        mFbvButtonViewSet.fbvButtonView.startAnimation(anim);
    }

    /**
     * The visibility check and the run-to-disappear tag keep repeated scroll events from
     * restarting a slide already under way. The tag is set before the animation starts and cleared
     * by PrvAnimationListenerButtonViewDisappear when it ends.
     */
    private void prvButtonViewDisappearToRight() {
        if (mFbvButtonViewSet.fbvButtonView.getVisibility() == View.VISIBLE) {
            if (!prvIsFbvButtonRunToDisappear()) {
                prvSetFbvButtonViewRunToDisappear(true);
    
                final ViewGroup.MarginLayoutParams mlPara = (ViewGroup.MarginLayoutParams) mFbvButtonViewSet.fbvButtonView.getLayoutParams();
    
                float fromX = 0;
                // The button moves right by its width plus its right margin, for example 60 + 16 =
                // 76px.
                float toX = mFbvButtonViewSet.fbvButtonView.getWidth() + mlPara.rightMargin;
                float fromY = 0;
                float toY = 0;
    
                final TranslateAnimation tranAnim = new TranslateAnimation(fromX, toX, fromY, toY);
                tranAnim.setInterpolator(new LinearInterpolator());
                tranAnim.setDuration(500);
                tranAnim.setAnimationListener(new PrvAnimationListenerButtonViewDisappear());
    
                mFbvButtonViewSet.fbvButtonView.startAnimation(tranAnim);
            }
        }
    }

    /**
     * The unit id is checked before the device id, so when both are null only the missing-unit-id
     * error is reported. No request is sent in either case.
     */
    private void prvHttpGetAdData(boolean isTestUrl) {
        boolean isErr = false;

        OUTSIDE_IF_BLOCK:
        while (true) {
            if (mUdnAdUnitId == null) {
                prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_AD_UNIT_ID, "Missing AD-Unit-Id");
                isErr = true;
                break OUTSIDE_IF_BLOCK;
            }

            if (mDeviceId == null) {
                prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_MISSING_DEVICE_ID, "Missing Device-Id");
                isErr = true;
                break OUTSIDE_IF_BLOCK;
            }

            break;
        }

        if (!isErr) {
            // The request runs asynchronously. Its result is handled by
            // PrvAsyncHttpGetStatic.onPostExecute, which holds this object only weakly.
            final String compUrl = Const.composeUrl(isTestUrl, mUdnAdUnitId, mDeviceId);
            new PrvAsyncHttpGetStatic(this).execute(new AsyncHttpRequestPara(compUrl));
        }
    }
    
    /**
     * A tag that was never set counts as false. Reads and writes lock on the same button view,
     * which pairs this with prvSetFbvButtonViewRunToDisappear.
     */
    private boolean prvIsFbvButtonRunToDisappear() {
        boolean result = false;
        
        synchronized (mFbvButtonViewSet.fbvButtonView) {
            Object objTag = mFbvButtonViewSet.fbvButtonView.getTag(R.id.floating_ad_button_run_to_disappear);
            if (objTag != null) {
                result = (boolean) objTag;
            }
        }

        return result;
    }

    private void prvMainViewDisappearToButtonView() {
        // The flag is set before the visibility check, so right flings are enabled even when the
        // main view is already hidden.
        mIsMainViewDisappearToButtonViewDone = true;

        if (mFmvMainView.getVisibility() == View.VISIBLE) {
            // Shrinks from full size to zero around its own centre.
            final ScaleAnimation scaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setInterpolator(new LinearInterpolator());
            scaleAnim.setDuration(500);

            final ViewEx.ScreenLoc screenLoc1 = ViewEx.getCenterOnScreen(mFbvButtonViewSet.fbvButtonView);
            final ViewEx.ScreenLoc screenLoc2 = ViewEx.getCenterOnScreen(mFmvMainView.getWebView());

            float fromX = 0;
            // The move runs from the web view's centre to the button's centre. For example, with
            // the button centred at (1000, 1700) and the web view at (540, 960), it travels 460px
            // right and 740px down.
            float toX = screenLoc1.x - screenLoc2.x;
            float fromY = 0;
            float toY = screenLoc1.y - screenLoc2.y;

            final TranslateAnimation tranAnim = new TranslateAnimation(fromX, toX, fromY, toY);
            tranAnim.setInterpolator(new LinearInterpolator());
            tranAnim.setDuration(500);

            // Passing false lets each child keep its own linear interpolator. Both children run
            // together over 500ms.
            final AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(scaleAnim);
            animSet.addAnimation(tranAnim);
            // The animation runs on the inner web view, but GONE is set on the whole main view
            // when it ends.
            animSet.setAnimationListener(new PrvAnimationListener(mFmvMainView, View.GONE));

            mFmvMainView.getWebView().startAnimation(animSet);
        }
    }

    private void prvOnAdFailedToLoad(UdnAdErrorCode errCode, String errMsg) {
        if (mListener != null) {
            mListener.onAdFailedToLoad(errCode, errMsg);
        }
    }

    private void prvProcessView() {
        prvProcessViewFmvMainView();
        prvProcessViewFbvButtonView();
    }

    private void prvProcessViewFmvMainView() {
        // Routes main-view events through PrvUdnHybridFloatMainViewListener so load results,
        // flings and link clicks reach this class.
        mFmvMainView.setListener(new PrvUdnHybridFloatMainViewListener());
        mFmvMainView.setOnClickListener(null);

        new ViewEx(mFmvMainView).setAspect(-1, -1);

        mFmvMainView.setVisibility(View.GONE);
    }

    private void prvProcessViewFbvButtonView() {
        int len;
        // The button is a square of 80dp on extra-large screens and 60dp otherwise. Center-crop
        // fills that square with the downloaded image.
        if (Utility.isXLargeScreen(mContext)) {
            len = Utility.dpsToPixels(mContext, 80);
        } else {
            len = Utility.dpsToPixels(mContext, 60);
        }

        new ViewEx(mFbvButtonViewSet.fbvButtonView).setAspect(len, len);

        mFbvButtonViewSet.fbvButtonView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mFbvButtonViewSet.fbvButtonView.setVisibility(View.GONE);
    }

    /**
     * Installed only after a successful fetch, because it reads mFloatMatData. With a main view, a
     * tap expands it. Without one, the entry's link goes to the listener, and nothing happens if
     * no listener is set.
     */
    private void prvSetFbvButtonViewOnClickListener() {
        mFbvButtonViewSet.fbvButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFloatMatData.hasMainView()) {
                    mFmvMainView.appear();
                } else if (mListener != null) {
                    mListener.onOverrideUrlLoading(mFloatMatData.getLink());
                }
            }
        });
    }
    
    private void prvSetFbvButtonViewRunToDisappear(boolean value) {
        synchronized (mFbvButtonViewSet.fbvButtonView) {
            mFbvButtonViewSet.fbvButtonView.setTag(R.id.floating_ad_button_run_to_disappear, value);
        }
    }

    private void prvTimerCancelButtonViewAppear() {
        if (mTimer != null) {
            mTimer.cancelButtonViewAppear();
        }
    }

    private void prvTimerCreate() {
        if (mTimer == null) {
            mTimer = new PrvTimer();
        }
    }

    private void prvTimerDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void prvTimerScheduleButtonViewAppearAfterSwipeOut() {
        if (mTimer != null) {
            mTimer.scheduleButtonViewAppearAfterSwipeOut();
        }
    }

    private void prvTimerScheduleButtonViewAppearAfterScroll() {
        if (mTimer != null) {
            mTimer.scheduleButtonViewAppearAfterScroll();
        }
    }

    private void prvTimerScheduleMainViewDisappear() {
        if (mTimer != null) {
            mTimer.scheduleMainViewDisappear();
        }
    }

    /**
     * Downloads the button image while holding this object only weakly, so a pending download does
     * not keep it alive. The decoded drawable is kept in a field between the byte callback and
     * onPostExecute.
     */
    private static class PrvAsyncDownloadToByteArray extends AsyncDownloadToByteArrayStatic<Context> {
        private final WeakReference<UdnHybridAdFloat> mUdnHybridAdFloat;
        private Drawable mFinalDataDrawable;

        private PrvAsyncDownloadToByteArray(UdnHybridAdFloat udnHybridAdFloat) {
            super(udnHybridAdFloat.mContext);

            mUdnHybridAdFloat = new WeakReference<>(udnHybridAdFloat);
        }

        @Override
        protected void onGotFinalByteData(byte[] byteArray) {
            // Decoding is skipped once the context has been collected.
            Context c = mCRef.get();
            if (c != null) {
                mFinalDataDrawable = Utility.byteArrayToDrawable(byteArray);
            }
        }
        
        @Override
        protected void onPostExecute(AsyncDownloadToByteArrayResult result) {
            super.onPostExecute(result);

            // Nothing happens if either the context or the owning object has been collected.
            Context c = mCRef.get();
            if (c != null) {
                UdnHybridAdFloat outer = mUdnHybridAdFloat.get();
                if (outer != null) {
                    // A result of -1 marks a failed download. It is logged with the URL and
                    // reported as an internet error, and the button stays unloaded.
                    if (result.result == -1) {
                        String message = "PrvAsyncDownloadToByteArray.onPostExecute(): " + result.errMsg + " [mURL = " + mURL + "]";
                        Utility.logE(message);

                        if (outer.mListener != null) {
                            outer.mListener.onAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_INTERNET, message);
                        }

                    } else {
                        outer.mFbvButtonViewSet.fbvButtonView.setImageDrawable(mFinalDataDrawable);

                        // Marking the button loaded before the check lets prvCheckAllLoaded fire
                        // onAdLoaded if the main view is already ready or not needed.
                        outer.mFbvButtonViewSet.isLoaded = true;
                        outer.prvCheckAllLoaded();
                    }
                }
            }
        }
    }

    /**
     * Turns the HTTP response into a chosen matter entry. Each failure reports exactly one error
     * and leaves the labelled loop, which skips the remaining steps: transport failure, JSON parse
     * error, a false status, no id chosen, or no entry for that id.
     */
    private static class PrvAsyncHttpGetStatic extends AsyncHttpGetStatic<Context> {
        private final WeakReference<UdnHybridAdFloat> mUdnAdFloatRef;

        private PrvAsyncHttpGetStatic(UdnHybridAdFloat udnHybridAdFloat) {
            super(udnHybridAdFloat.mContext);

            mUdnAdFloatRef = new WeakReference<>(udnHybridAdFloat);
        }

        @Override
        protected void onPostExecute(AsyncHttpRequestResult result) {
            super.onPostExecute(result);

            Context c = mCRef.get();
            if (c != null) {
                final UdnHybridAdFloat udnHybridAdFloat = mUdnAdFloatRef.get();
                if (udnHybridAdFloat != null) {
                    OUTSIDE_IF:
                    while (true) {
                        if (!result.isSuccess) {
                            udnHybridAdFloat.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_INTERNET, result.errMsg);
                            break OUTSIDE_IF;
                        }

                        FloatAdData floatAdData = null;
                        try {
                            floatAdData = new FloatAdData();
                            // The response is parsed with the "Float_" prefix argument. A parse
                            // error is caught below and reported as a parse-JSON error.
                            floatAdData.from(result.content, "Float_");

                            if (!floatAdData.status()) {
                                udnHybridAdFloat.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_JSON_STATUS_FALSE, floatAdData.getErrMsg());
                                break OUTSIDE_IF;
                            }
                        } catch (AbsAdData.UdnAdParseJsonException e) {
                            e.printStackTrace();

                            Utility.logE("onPostExecute(): e = " + e);
                            udnHybridAdFloat.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_PARSE_JSON_EXCEPTION, e.toString());
                            break OUTSIDE_IF;
                        }

                        final List<String> idList = floatAdData.getMatDataList().getIdList();
                        // Counter2List picks the id of the entry to show from the list of ids. A
                        // null result is reported as an unexpected error.
                        final AdShowCounter.Counter2List counter2List = new AdShowCounter.Counter2List();
                        String id = counter2List.getNextId(idList);
                        if (id == null) {
                            udnHybridAdFloat.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "onPostExecute(): id == null");
                            break OUTSIDE_IF;
                        }

                        final FloatMatterDataList.FloatMatterData floatMatData = floatAdData.getMatDataList().get(id);
                        if (floatMatData == null) {
                            udnHybridAdFloat.prvOnAdFailedToLoad(UdnAdErrorCode.UDN_AD_ERR_CODE_UNEXPECTED_ERR, "onPostExecute(): floatMatData == null");
                            break OUTSIDE_IF;
                        }

                        // -- here, all were prepared OK --

                        // Load MainView
                        if (floatMatData.hasMainView()) {
                            // The main view loads the entry's main image in its web view and
                            // reports back through PrvUdnHybridFloatMainViewListener.
                            udnHybridAdFloat.mFmvMainView.loadWebView(floatMatData.getMainImg());
                        }

                        // Load ButtonView
                        new PrvAsyncDownloadToByteArray(udnHybridAdFloat).executeParalleled(floatMatData.getButtonImg());

                        // Both loads start before the entry is stored here. The click listener
                        // installed next reads it.
                        udnHybridAdFloat.mFloatMatData = floatMatData;
                        udnHybridAdFloat.prvSetFbvButtonViewOnClickListener();

                        break OUTSIDE_IF;
                    }
                }
            }
        }
    }

    /**
     * Receives the messages posted by the PrvTimer tasks and runs the matching view work on the
     * looper of the thread that created this object. It holds the owning object weakly and ignores
     * messages once that object is gone.
     */
    private static class PrvHandler extends Handler {
        private static final int MSG_MAIN_VIEW_DISAPPEAR = 0;
        private static final int MSG_BUTTON_VIEW_APPEAR_AFTER_SWIPE_OUT = 1;
        private static final int MSG_BUTTON_VIEW_APPEAR_AFTER_SCROLL = 2;

        private WeakReference<UdnHybridAdFloat> mUdnHybridAdFloatRef;

        private PrvHandler(UdnHybridAdFloat udnHybridAdFloat) {
            mUdnHybridAdFloatRef = new WeakReference<>(udnHybridAdFloat);
        }

        @Override
        public void handleMessage(Message msg) {
            UdnHybridAdFloat outer = mUdnHybridAdFloatRef.get();
            if (outer != null) {
                switch (msg.what) {
                    case MSG_MAIN_VIEW_DISAPPEAR:
                        outer.prvMainViewDisappearToButtonView();
                        break;

                    case MSG_BUTTON_VIEW_APPEAR_AFTER_SWIPE_OUT:
                        // When a listener is set and returns true, it overrides the default
                        // falling reappearance.
                        if (outer.mListener == null || !outer.mListener.shouldOverrideButtonAppearAfterSwipeOut()) {
                            outer.buttonAppearFallingDown();
                        }
                        break;

                    case MSG_BUTTON_VIEW_APPEAR_AFTER_SCROLL:
                        // When a listener is set and returns true, it overrides the default
                        // slide-in from the right.
                        if (outer.mListener == null || !outer.mListener.shouldOverrideButtonAppearAfterScroll()) {
                            outer.buttonAppearFromRight();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        
    }

    // priv classes
    
    private static class PrvUdnHybridFloatButtonViewSet {
        /**
         * Set to true only by a successful button image download.
         */
        private boolean isLoaded = false;
        private final UdnHybridFloatButtonView fbvButtonView;

        private PrvUdnHybridFloatButtonViewSet(UdnHybridFloatButtonView fbvButtonView) {
            this.fbvButtonView = fbvButtonView;
        }
    }

    /**
     * Ends a scroll slide-out by hiding the button and clearing the run-to-disappear tag, so the
     * next scroll can start a new slide.
     */
    private class PrvAnimationListenerButtonViewDisappear implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            // ignored
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mFbvButtonViewSet.fbvButtonView.setVisibility(View.GONE);
            prvSetFbvButtonViewRunToDisappear(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // ignored
        }
    }

    /**
     * Sets a fixed visibility on the given view when an animation ends. It is used to reveal the
     * button after a slide-in and to hide the main view after it shrinks.
     */
    private static class PrvAnimationListener implements Animation.AnimationListener {
        private final View mView;
        private final int mVisibility;

        private PrvAnimationListener(View view, int visibility) {
            mView = view;
            mVisibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // ignored
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mView.setVisibility(mVisibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // ignored
        }
    }

    /**
     * A single Timer thread with one slot for each kind of delayed action: shrink after 2000ms,
     * falling reappearance after 1000ms, and slide-in after 500ms. Each schedule call first
     * cancels the earlier task in its slot. Both button schedules cancel both button slots, so at
     * most one button reappearance is ever pending.
     */
    private class PrvTimer extends Timer {
        private TimerTask mTimerTaskMainViewDisappear;
        private TimerTask mTimerTaskButtonViewAppearAfterSwipeOut;
        private TimerTask mTimerTaskButtonViewAppearAfterScroll;

        private void cancelButtonViewAppear() {
            prvCancelButtonViewAppearAfterScroll();
            prvCancelButtonViewAppearAfterSwipeOut();
        }

        private void cancelMainViewDisappear() {
            if (mTimerTaskMainViewDisappear != null) {
                mTimerTaskMainViewDisappear.cancel();
                mTimerTaskMainViewDisappear = null;
            }
        }

        private void scheduleButtonViewAppearAfterSwipeOut() {
            cancelButtonViewAppear();

            mTimerTaskButtonViewAppearAfterSwipeOut = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(PrvHandler.MSG_BUTTON_VIEW_APPEAR_AFTER_SWIPE_OUT);
                }
            };
            schedule(mTimerTaskButtonViewAppearAfterSwipeOut, 1000);
        }

        private void scheduleButtonViewAppearAfterScroll() {
            cancelButtonViewAppear();

            mTimerTaskButtonViewAppearAfterScroll = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(PrvHandler.MSG_BUTTON_VIEW_APPEAR_AFTER_SCROLL);
                }
            };
            schedule(mTimerTaskButtonViewAppearAfterScroll, 500);
        }

        private void scheduleMainViewDisappear() {
            cancelMainViewDisappear();

            mTimerTaskMainViewDisappear = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(PrvHandler.MSG_MAIN_VIEW_DISAPPEAR);
                }
            };
            schedule(mTimerTaskMainViewDisappear, 2000);
        }

        private void prvCancelButtonViewAppearAfterSwipeOut() {
            if (mTimerTaskButtonViewAppearAfterSwipeOut != null) {
                mTimerTaskButtonViewAppearAfterSwipeOut.cancel();
                mTimerTaskButtonViewAppearAfterSwipeOut = null;
            }
        }

        private void prvCancelButtonViewAppearAfterScroll() {
            if (mTimerTaskButtonViewAppearAfterScroll != null) {
                mTimerTaskButtonViewAppearAfterScroll.cancel();
                mTimerTaskButtonViewAppearAfterScroll = null;
            }
        }
    }

    private class PrvUdnHybridFloatMainViewListener implements UdnHybridFloatMainViewListener {
        
        @Override
        public void onAdFailedToLoad(UdnAdErrorCode errCode, String errMsg) {
            if (mListener != null) {
                mListener.onAdFailedToLoad(errCode, errMsg);
            }
        }

        @Override
        public void onAdLoaded() {
            prvCheckAllLoaded();
        }

        @Override
        public void onFlingRight() {
            if (mIsMainViewDisappearToButtonViewDone) {
                // all view disappear to right-side at the same time
                prvAllViewDisappearToRight();
            }
        }

        @Override
        public void onOverrideUrlLoading(final String url) {
            if (mListener != null) {
                mListener.onOverrideUrlLoading(url);

                // hide the main view after a short delay
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mFmvMainView.setVisibility(View.GONE);
                    }
                };

                Handler h = new Handler();
                h.postDelayed(r, 250);
            }
        }
    }
}
