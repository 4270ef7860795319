/*
 * Classifies a touch gesture as a left, right, up or down fling from its down and up events.
 * startMotion must be called on touch down to store the raw position and time. endMotion on touch
 * up compares them, picks the faster axis, checks its speed against the system fling limits and
 * its distance against the touch slop, then clears the stored start so each gesture is judged
 * once.
 */
package com.galmebex.lib.hybridad.ericlib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MotionRegister
{
    public enum MotionDirection
    {
        MOTION_DIR_NONE,
        MOTION_DIR_LEFT,
        MOTION_DIR_RIGHT,
        MOTION_DIR_UP,
        MOTION_DIR_DOWN,
    };

    public class MotionInfo
    {
        private final MotionDirection mDirection;
        private final float mVelocity;

        private MotionInfo(MotionDirection iDirection, float iVelocity)
        {
            mDirection = iDirection;
            mVelocity = iVelocity;
        }

        public MotionDirection getDirection(){ return mDirection; }
        public float getVelocity(){ return mVelocity; }
    }

    /**
     * Snapshot of screen-relative raw coordinates and event time, so the result does not depend on
     * which view received the events.
     */
    private static class PrvMotionEventData
    {
        private PrvMotionEventData(MotionEvent iEvent)
        {
            mX = iEvent.getRawX();
            mY = iEvent.getRawY();
            mEventTime = iEvent.getEventTime();
        }

        private final float mX, mY;
        private final long mEventTime;
    }

    /**
     * Touch slop and the minimum and maximum fling speeds, scaled to the device by
     * ViewConfiguration and fixed for the life of the instance.
     */
    private final int CHECK_DIST;
    private final int MIN_FLING_VELOCITY;
    private final int MAX_FLING_VELOCITY;
    private PrvMotionEventData mTouchDownEventData;

    public MotionRegister(Context iContext)
    {
        ViewConfiguration vc = ViewConfiguration.get(iContext);
        CHECK_DIST = vc.getScaledTouchSlop();
        MIN_FLING_VELOCITY = vc.getScaledMinimumFlingVelocity();
        MAX_FLING_VELOCITY = vc.getScaledMaximumFlingVelocity();
    }

    public void startMotion(MotionEvent iEvent)
    {
        mTouchDownEventData = new PrvMotionEventData(iEvent);
    }

    public MotionInfo endMotion(MotionEvent iEvent)
    {
        // Without a prior startMotion, or after the gesture was already ended, no direction and
        // zero velocity are reported.
        if(mTouchDownEventData == null)
            return new MotionInfo(MotionDirection.MOTION_DIR_NONE, 0);

        PrvMotionEventData startPoint = mTouchDownEventData;
        PrvMotionEventData endPoint = new PrvMotionEventData(iEvent);

        long moveTime = endPoint.mEventTime - startPoint.mEventTime;
        float moveXDist = endPoint.mX - startPoint.mX;
        float moveYDist = endPoint.mY - startPoint.mY;

        // Pixels per second: moving from (100,200) at 1000 ms to (400,230) at 1200 ms gives 1000 *
        // 300 / 200 = 1500 on X and 150 on Y. X wins if 1500 lies within the fling limits, and the
        // move is RIGHT because 300 is positive and beyond the slop.
        float velocityX = 1000 * Math.abs(moveXDist) / moveTime;
        float velocityY = 1000 * Math.abs(moveYDist) / moveTime;

        float velocity = 0.0f;
        MotionDirection dir = MotionDirection.MOTION_DIR_NONE;
        // Equal speeds on both axes match neither branch and give MOTION_DIR_NONE.
        if(velocityX > velocityY &&
           velocityX >= MIN_FLING_VELOCITY && velocityX <= MAX_FLING_VELOCITY)
        {
            velocity = velocityX;
            dir = prvDecideMoveDirection(moveXDist, MotionDirection.MOTION_DIR_RIGHT, MotionDirection.MOTION_DIR_LEFT);
        }
        else if(velocityY > velocityX &&
                velocityY >= MIN_FLING_VELOCITY && velocityY <= MAX_FLING_VELOCITY)
        {
            velocity = velocityY;
            dir = prvDecideMoveDirection(moveYDist, MotionDirection.MOTION_DIR_DOWN, MotionDirection.MOTION_DIR_UP);
        }
        mTouchDownEventData = null;

        return new MotionInfo(dir, velocity);
    }

    private MotionDirection prvDecideMoveDirection(float iDist, MotionDirection IncrementDir, MotionDirection decrementDir)
    {
        // A distance under the slop yields no direction, while endMotion still reports the
        // measured velocity.
        if(Math.abs(iDist) < CHECK_DIST)
            return MotionDirection.MOTION_DIR_NONE;
        if(iDist < 0)
            return decrementDir;
        return IncrementDir;
    }
}
