/*
 * Translucent full-size overlay that hosts a centred, fixed-size WebView for a floating ad,
 * animates it in and out, and shows a finger swipe hint along its bottom edge. Page finishes, link
 * taps in the WebView and touch motions whose direction is MOTION_DIR_RIGHT are reported to the
 * single UdnHybridFloatMainViewListener. appear hands registerFingerMotion to its animation as the
 * end runnable, and the hint then runs as a chain of delayed Handler posts and ViewMover passes
 * driven through PrvViewMoverCaller. Each chain carries a PrvToken kept in mTokenList. Setting the
 * view GONE empties that list, so every pending step finds its token missing and stops, hiding the
 * hint.
 */
package com.galmebex.lib.hybridad.floatad;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmebex.lib.hybridad.R;
import com.galmebex.lib.hybridad.Util;
import com.galmebex.lib.hybridad.ericlib.MotionRegister;
import com.galmebex.lib.hybridad.ericlib.Utility;
import com.galmebex.lib.hybridad.ericlib.view.ImageViewEx;
import com.galmebex.lib.hybridad.ericlib.view.ViewEx;
import com.galmebex.lib.hybridad.ericlib.view.ViewMover;

import java.util.ArrayList;

public class UdnHybridFloatMainView extends RelativeLayout {
    /**
     * Set only by PrvWebViewClient.onPageFinished and never reset here, so it stays true after the
     * first finished page.
     */
    private boolean mIsLoaded = false;
    private UdnHybridFloatMainViewListener mListener;
    private MotionRegister mMotionRegister;
    /**
     * Value returned by ImageViewEx when the track image is sized; prvStartFingerMotion divides
     * the track height by it to get the finger's travel distance.
     */
    private double mIvFingerMotionTrackAspectRatio;

    private ImageView mIvFinger;
    private RelativeLayout mRlFingerMotion;
    private WebView mWebView;

    /**
     * Tokens of the live finger-motion chains; a chain goes on only while its own token is still
     * contained here.
     */
    private final PrvTokenList mTokenList = new PrvTokenList();

    public UdnHybridFloatMainView(Context context) {
        super(context);
        prvProcessView();
    }

    public UdnHybridFloatMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prvProcessView();
    }

    public UdnHybridFloatMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prvProcessView();
    }

    @TargetApi(21)
    public UdnHybridFloatMainView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        prvProcessView();
    }

    /**
     * The views are made visible before their animations start, because a GONE view is not drawn.
     * registerFingerMotion is passed as the end runnable of the overlay's animation, not the
     * WebView's.
     */
    void appear() {
        setVisibility(VISIBLE);
        mWebView.setVisibility(VISIBLE);

        Runnable runOnEnd1 = new Runnable() {
            @Override
            public void run() {
                registerFingerMotion();
            }
        };
        Animation anim1 = Utility.prepareAnimation(getContext(), R.anim.alpha_in_500, runOnEnd1);
        Animation anim2 = Utility.prepareAnimation(getContext(), R.anim.translate_in_from_right_500, null);

        startAnimation(anim1);
        mWebView.startAnimation(anim2);
    }

    /**
     * Runnables handed to the two animations set the overlay and the WebView GONE separately; the
     * overlay's goes through the overridden setVisibility, which also cancels any pending finger
     * motion.
     */
    void disappearToRight() {
        Runnable runOnEnd1 = new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        };

        Runnable runOnEnd2 = new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(GONE);
            }
        };
        Animation anim1 = Utility.prepareAnimation(getContext(), R.anim.alpha_out_500, runOnEnd1);
        Animation anim2 = Utility.prepareAnimation(getContext(), R.anim.translate_out_to_right_500, runOnEnd2);

        startAnimation(anim1);
        mWebView.startAnimation(anim2);
    }

    WebView getWebView() {
        return mWebView;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * The client is installed before loadUrl so that the first page's finish and any link tap
     * reach PrvWebViewClient.
     */
    void loadWebView(String url) {
        mWebView.setWebViewClient(new PrvWebViewClient());
        Utility.setWebView(mWebView);
        mWebView.loadUrl(url);
    }

    /**
     * Sees every touch bound for a child such as the WebView. DOWN only starts tracking and is not
     * intercepted, so the WebView still gets the gesture. On UP a right motion is reported and
     * true is returned, so the framework sends the WebView a cancel in place of the up and its tap
     * does not fire; any other motion passes through.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mMotionRegister.startMotion(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            MotionRegister.MotionInfo motionInfo = mMotionRegister.endMotion(ev);

            switch (motionInfo.getDirection()) {
                case MOTION_DIR_RIGHT:
                    if (mListener != null) mListener.onFlingRight();
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Reached for touches no child consumes, such as on the backdrop around the WebView. Returning
     * true for DOWN is what makes the framework deliver the later moves and UP here. UP reports a
     * right motion or returns false for any other direction, and moves go to the RelativeLayout
     * default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mMotionRegister.startMotion(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            MotionRegister.MotionInfo motionInfo = mMotionRegister.endMotion(event);

            switch (motionInfo.getDirection()) {
                case MOTION_DIR_RIGHT:
                    if (mListener != null) mListener.onFlingRight();
                    break;
                default:
                    result = false;
                    break;
            }
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * The first run waits 1000 ms and later runs, once Util has recorded the hint as done, wait
     * 2000 ms. The token is listed before the post, so a GONE during the wait removes it and
     * PrvRunnableWithToken skips the start. Each call begins again at pass 1.
     */
    void registerFingerMotion() {
        long millis;
        if (! Util.isFingerMotionDone(getContext())) {
            millis = 1000;
        } else {
            millis = 2000;
        }

        PrvToken token = new PrvToken();
        mTokenList.add(token);

        PrvRunnableWithToken runnable = new PrvRunnableWithToken(token) {
            @Override
            protected void prtRunWithToken() {
                prvStartFingerMotion(1, mToken);
            }
        };
        // A Handler made without arguments binds to the calling thread's Looper, so this needs a
        // looper thread such as the UI thread; the same holds for every Handler below.
        Handler handler = new Handler();
        handler.postDelayed(runnable, millis);
    }

    public void setListener(UdnHybridFloatMainViewListener udnFloatMainViewListener) {
        mListener = udnFloatMainViewListener;
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == GONE) {
            prvCancelFingerMotion();
        }
        super.setVisibility(visibility);
    }

    private void prvCancelFingerMotion() {
        synchronized (mTokenList) {
            mTokenList.clear();
        }
    }

    /**
     * Used by a chain's first delayed step; a missing token also hides the hint overlay, so a
     * cancelled chain leaves nothing on screen.
     */
    private boolean prvCheckToken(PrvToken token) {
        boolean result;
        if (mTokenList.contains(token)) {
            result = true;
        } else {
            mRlFingerMotion.setVisibility(GONE);
            result = false;
        }
        return result;
    }

    //Prepare View
    private void prvProcessView() {
        // Both touch handlers rely on this register, so it is built before any child is added.
        mMotionRegister = new MotionRegister(getContext());

        setBackgroundColor(Color.parseColor("#88000000"));
        // The WebView is added before the hint overlay, so the overlay draws above the WebView
        // where the two overlap.
        prvProcessViewWebView();
        prvProcessViewFingerMotion();
    }

    private void prvProcessViewFingerMotion() {
        mRlFingerMotion = new RelativeLayout(getContext());
        ImageView ivFingerMotionTrack = new ImageView(getContext());
        ivFingerMotionTrack.setId(ViewEx.generateViewId());
        ivFingerMotionTrack.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivFingerMotionTrack.setImageResource(R.drawable.icon_bar);

        RelativeLayout.LayoutParams rlPara = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 equals RelativeLayout.TRUE, which switches a verb rule on; every addRule call in this
        // class uses it that way.
        rlPara.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        rlPara.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        mRlFingerMotion.addView(ivFingerMotionTrack, rlPara);

        // Sizes the track to the configured height and keeps the returned ratio for the swipe
        // distance.
        mIvFingerMotionTrackAspectRatio = new ImageViewEx(ivFingerMotionTrack)
                .displayWithCustomizeHeight(getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.iv_finger_motion_track_height)
                );

        TextView tvInstruction = new TextView(getContext());
        tvInstruction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.tv_instruction_text_size)
        );
        tvInstruction.setTextColor(Color.WHITE);
        tvInstruction.setText(getContext().getString(R.string.tv_instruction_text));

        RelativeLayout.LayoutParams rlPara1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlPara1.addRule(RelativeLayout.BELOW, ivFingerMotionTrack.getId());
        rlPara1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        rlPara1.setMargins(
                0,
                getContext().getResources().getDimensionPixelSize(R.dimen.tv_instruction_margin_top),
                0,
                0);
        mRlFingerMotion.addView(tvInstruction, rlPara1);

        mIvFinger = new ImageView(getContext());
        mIvFinger.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIvFinger.setImageResource(R.drawable.icon_hand);

        RelativeLayout.LayoutParams rlPara2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With no position rules, the finger sits at the overlay's top-left over the track, moved
        // down only by this top margin.
        rlPara2.setMargins(
                0,
                getContext().getResources().getDimensionPixelSize(R.dimen.iv_finger_margin_top),
                0,
                0);
        mRlFingerMotion.addView(mIvFinger, rlPara2);

        new ImageViewEx(mIvFinger)
                .displayWithCustomizeHeight(getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.iv_finger_height)
                );

        // The overlay spans the full width along this view's bottom edge, inset 10 dp on the left,
        // and stays hidden until prvStartFingerMotion shows it.
        RelativeLayout.LayoutParams rlPara3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlPara3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        rlPara3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        final int LEN_10 = Utility.dpsToPixels(getContext(), 10);
        rlPara3.setMargins(LEN_10, 0, 0, 0);
        addView(mRlFingerMotion, rlPara3);

        mRlFingerMotion.setVisibility(GONE);
    }

    private void prvProcessViewWebView() {
        mWebView = new WebView(getContext());
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // The WebView's size comes from two dimension resources, and it is centred in the
        // backdrop.
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.float_ad_web_view_width);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.float_ad_web_view_height);
        RelativeLayout.LayoutParams rlPara = new RelativeLayout.LayoutParams(width, height);
        rlPara.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(mWebView, rlPara);
    }

    // FingerMotion
    private void prvStartFingerMotion(final int times, final PrvToken token) {
        // Shows the overlay at once; 80 ms later, if the token is still listed, the finger is
        // moved over 700 ms, otherwise the overlay is hidden. The times argument is the pass
        // number, starting at 1.
        mRlFingerMotion.setVisibility(VISIBLE);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (prvCheckToken(token)) {
                    // Example: a 60 px track height and a ratio of 0.35 give 171.43, which the int
                    // cast cuts to 171 px.
                    int distX = (int)(getContext()
                            .getResources()
                            .getDimensionPixelSize(R.dimen.iv_finger_motion_track_height) /
                            mIvFingerMotionTrackAspectRatio
                    );
                    int totalTimeMillis = 700;

                    // The caller gets the pass number and token so its finish callback can check
                    // for cancellation and decide whether to replay.
                    new ViewMover(mIvFinger,
                            distX, 0, 20, totalTimeMillis,
                            new PrvViewMoverCaller(times, token));
                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 80);
    }

    //Inner Class
    private class PrvWebViewClient extends WebViewClient {
        /**
         * Returning true stops the WebView from navigating; the URL goes to the listener and is
         * dropped if none is set.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mListener != null)
                mListener.onOverrideUrlLoading(url);

            return true;
        }

        /**
         * The loaded flag is set before notifying, so isLoaded already returns true inside
         * onAdLoaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mIsLoaded = true;
            if (mListener != null)
                mListener.onAdLoaded();
        }
    }

    /**
     * Finish callback for one pass of the finger motion, holding the pass number and the chain's
     * token.
     */
    private class PrvViewMoverCaller implements ViewMover.ViewMoverCaller {
        private final int mTimes;
        private final PrvToken mToken;

        private PrvViewMoverCaller(int times, PrvToken token) {
            mTimes  = times;
            mToken = token;
        }

        /**
         * If the token is still listed, waits 300 ms, then fades the overlay out and runs the
         * pass's end step. The done flag is written right away, before the fade, so a chain
         * cancelled during the fade still makes the next registerFingerMotion wait 2000 ms.
         */
        @Override
        public void onFinished(final ViewMover viewMover) {
            if (prvCheckToken(viewMover)) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Runnable runOnEnd = prvPrepareRunOnEnd(viewMover);
                        Animation anim = prvPrepareAlphaOutAnim(runOnEnd);
                        mRlFingerMotion.startAnimation(anim);
                    }
                };
                Handler handler = new Handler();
                handler.postDelayed(runnable, 300);

                Util.registerFingerMotionIsDone(getContext());
            }
        }

        /**
         * Unlike the outer prvCheckToken, a missing token here also calls restoreLocation on the
         * mover as well as hiding the overlay.
         */
        private boolean prvCheckToken(ViewMover viewMover) {
            boolean result;
            if (mTokenList.contains(mToken)) {
                result = true;
            } else {
                mRlFingerMotion.setVisibility(GONE);
                viewMover.restoreLocation();
                result = false;
            }
            return result;
        }

        /**
         * 300 ms linear fade from opaque to transparent; when it ends the overlay is hidden first
         * and runOnEnd runs after.
         */
        private Animation prvPrepareAlphaOutAnim(final Runnable runOnEnd) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setInterpolator(new LinearInterpolator());
            alphaAnim.setDuration(300);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRlFingerMotion.setVisibility(GONE);
                    runOnEnd.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return alphaAnim;
        }

        /**
         * Pass 1 replays: after a 1000 ms pause, with the token checked before and after it, the
         * finger is restored and pass 2 starts. Pass 2 or later hides the overlay and restores the
         * finger, ending the chain. So a registration plays at most two passes: times 1 passes the
         * test 1 < 2, and times 2 fails it.
         */
        private Runnable prvPrepareRunOnEnd(final ViewMover viewMover) {
            Runnable runOnEnd;
            if (mTimes < 2) {
                runOnEnd = new Runnable() {
                    @Override
                    public void run() {
                        if (prvCheckToken(viewMover)) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (prvCheckToken(viewMover)) {
                                        viewMover.restoreLocation();
                                        prvStartFingerMotion(mTimes + 1, mToken);
                                    }
                                }
                            };
                            Handler handler = new Handler();
                            handler.postDelayed(runnable, 1000);
                        }
                    }
                };
            } else {
                runOnEnd = new Runnable() {
                    @Override
                    public void run() {
                        mRlFingerMotion.setVisibility(GONE);
                        viewMover.restoreLocation();
                    }
                };
            }
            return runOnEnd;
        }
    }

    /**
     * Empty marker that keeps Object.equals, so list lookups match only this exact instance and
     * tokens from separate registrations never stand in for each other.
     */
    private static class PrvToken {

    }

    private static class PrvTokenList extends ArrayList<PrvToken> {
        private static final long serialVersionUID = 3204448987171017651L;
    }

    /**
     * Delayed step that calls prtRunWithToken only while its token is listed; unlike prvCheckToken
     * it changes nothing on screen when the token is gone.
     */
    private abstract class PrvRunnableWithToken implements Runnable {
        protected PrvToken mToken;

        private PrvRunnableWithToken(PrvToken token) {
            mToken = token;
        }

        @Override
        public void run() {
            if (mTokenList.contains(mToken)) {
                prtRunWithToken();
            }
        }

        protected abstract void prtRunWithToken();
    }
}
