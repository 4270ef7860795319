/*
 * Slides a view inside a RelativeLayout by a given x and y distance over a fixed number of steps,
 * starting as soon as it is constructed. A Timer thread fires every period and only posts a
 * message. The Handler, bound to the constructing thread's Looper, applies each step by adding the
 * step's share of the distance to the left and top margins and subtracting it from the right and
 * bottom margins, so the view moves without resizing. On the last step it sets the exact target
 * margins, stops the timer and notifies the optional caller.
 */
package com.galmebex.lib.hybridad.ericlib.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ViewMover {

    // Constant(s):
    public static final long DEFAULT_TOTAL_TIME_MILLIS = 200;
    public static final int DEFAULT_TOTAL_MOVE_STEP = 20;

    // Field(s):
    private int mCurrentMoveStep;
    private final int mExpectedDistX;
    private final int mExpectedDistY;
    private final int mTotalStep;
    private final long mPeriod;
    /**
     * Margins at construction; every step is computed from these rather than from the current
     * margins, so rounding errors do not accumulate.
     */
    private final PrvMargin mOriginMargin;
    private final ViewMoverCaller mCaller;
    private final PrvHandler mHandler;
    private final PrvTimer mTimer;
    private final View mView;

    public ViewMover(View v, int expDistX, int expDistY, ViewMoverCaller caller) {
        this(v, expDistX, expDistY, DEFAULT_TOTAL_MOVE_STEP, DEFAULT_TOTAL_TIME_MILLIS, caller);
    }

    public ViewMover(View v, int expDistX, int expDistY) {
        this(v, expDistX, expDistY, DEFAULT_TOTAL_MOVE_STEP, DEFAULT_TOTAL_TIME_MILLIS, null);
    }

    public ViewMover(View v, int expDistX, int expDistY, int totalStep, long totalTimeMillis, ViewMoverCaller caller) {
        mCurrentMoveStep = 0;
        mView = v;
        mCaller = caller;
        ViewGroup.LayoutParams lPara = v.getLayoutParams();

        // A view with null layout params also fails this check.
        if (!(lPara instanceof RelativeLayout.LayoutParams)) {
            throw new IllegalArgumentException("ViewMover(): v.getLayoutParams() must be RelativeLayout.LayoutParams!");
        }

        RelativeLayout.LayoutParams rlPara = (RelativeLayout.LayoutParams)lPara;
        mExpectedDistX = expDistX;
        mExpectedDistY = expDistY;
        mTotalStep = totalStep;
        // Integer division: the defaults give 200 / 20 = 10 ms per step. A totalStep of zero
        // throws ArithmeticException, and a total time shorter than the step count gives period 0,
        // which Timer rejects with IllegalArgumentException.
        mPeriod = totalTimeMillis / totalStep;
        mOriginMargin = new PrvMargin(rlPara.leftMargin, rlPara.rightMargin, rlPara.topMargin, rlPara.bottomMargin);
        mTimer = new PrvTimer();
        // The handler is created before scheduleMove because the timer task posts to it; creating
        // it needs a Looper on this thread.
        mHandler = new PrvHandler(this);
        mTimer.scheduleMove();
    }

    /**
     * Does not stop a move in progress, so a later step overwrites the restored margins.
     */
    public void restoreLocation() {
        RelativeLayout.LayoutParams rlPara = (RelativeLayout.LayoutParams)mView.getLayoutParams();
        rlPara.leftMargin = mOriginMargin.left;
        rlPara.rightMargin = mOriginMargin.right;
        rlPara.topMargin = mOriginMargin.top;
        rlPara.bottomMargin = mOriginMargin.bottom;
        mView.setLayoutParams(rlPara);
    }

    // Inner Class(es):
    public interface ViewMoverCaller {
        /**
         * Called on the handler's thread after the final margins are applied.
         */
        void onFinished(ViewMover source);
    }

    private static class PrvMargin {
        private final int left;
        private final int right;
        private final int top;
        private final int bottom;

        private PrvMargin(int left, int right, int top, int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * The Timer thread is cancelled after the final step, so it does not outlive the move.
     */
    private class PrvTimer extends Timer {
        private TimerTask mTimerTask;

        private void cancelMove() {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }

        void scheduleMove() {
            cancelMove();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(PrvHandler.MSG_MOVE_VIEW);
                }
            };
            // First tick after one period, then every period, on the Timer's own thread.
            schedule(mTimerTask, mPeriod, mPeriod);
        }
    }

    private static class PrvHandler extends Handler {
        private static final int MSG_MOVE_VIEW = 0;
        private WeakReference<ViewMover> mViewMoverRef;

        PrvHandler(ViewMover viewExpander) {
            mViewMoverRef =  new WeakReference<>(viewExpander);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the mover has been garbage collected, pending messages are ignored.
            ViewMover viewExpander = mViewMoverRef.get();
            if (viewExpander != null) {
                switch (msg.what) {
                    case MSG_MOVE_VIEW: {
                        viewExpander.mCurrentMoveStep++;
                        // The final step writes the exact distance instead of the computed one, so
                        // truncation never leaves the view short of its target.
                        if (viewExpander.mCurrentMoveStep == viewExpander.mTotalStep) {
                            RelativeLayout.LayoutParams rlPara = (RelativeLayout.LayoutParams)viewExpander.mView.getLayoutParams();
                            rlPara.leftMargin = viewExpander.mOriginMargin.left + viewExpander.mExpectedDistX;
                            rlPara.rightMargin = viewExpander.mOriginMargin.right - viewExpander.mExpectedDistX;
                            rlPara.topMargin = viewExpander.mOriginMargin.top + viewExpander.mExpectedDistY;
                            rlPara.bottomMargin = viewExpander.mOriginMargin.bottom - viewExpander.mExpectedDistY;
                            viewExpander.mView.setLayoutParams(rlPara);
                            viewExpander.mTimer.cancelMove();
                            viewExpander.mTimer.cancel();
                            if (viewExpander.mCaller != null) {
                                viewExpander.mCaller.onFinished(viewExpander);
                            }
                        } else {
                            // Ticks already queued when the timer was cancelled push the step past
                            // the total; this check makes them do nothing.
                            if (viewExpander.mCurrentMoveStep < viewExpander.mTotalStep) {
                                RelativeLayout.LayoutParams rlPara = (RelativeLayout.LayoutParams)viewExpander.mView.getLayoutParams();
                                int distX = prvComputeDistantValueForCurrentStep(viewExpander, viewExpander.mExpectedDistX);
                                int distY = prvComputeDistantValueForCurrentStep(viewExpander, viewExpander.mExpectedDistY);
                                rlPara.leftMargin = viewExpander.mOriginMargin.left + distX;
                                rlPara.rightMargin = viewExpander.mOriginMargin.right - distX;
                                rlPara.topMargin = viewExpander.mOriginMargin.top + distY;
                                rlPara.bottomMargin = viewExpander.mOriginMargin.bottom - distY;
                                viewExpander.mView.setLayoutParams(rlPara);
                            }
                        }
                        break;
                    }
                }
            }
        }

        private int prvComputeDistantValueForCurrentStep(ViewMover viewExpander, int expDist) {
            // Truncates toward zero, e.g. step 7 of 20 for a distance of 50 gives 350 / 20 = 17,
            // and a distance of -50 gives -17.
            int dist = viewExpander.mCurrentMoveStep * expDist / viewExpander.mTotalStep;
            return (Math.abs(dist) <= Math.abs(expDist)) ? dist : expDist;
        }
    }
}
