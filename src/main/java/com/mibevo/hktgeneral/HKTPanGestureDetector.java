/*
 * Turns raw touch events into one pan. onTouchEvent first drops a repeated event, then averages
 * the fingers still down, and at ACTION_DOWN asks the listener whether to follow the gesture. Once
 * the mean point leaves the touch slop, each move fills the deltas and speeds and calls onPan, and
 * the listener reads them through the getters during that call. Up or cancel ends the gesture, but
 * calls onPanEnd only for an accepted one. All state lives in fields that the next down resets, so
 * one detector serves one touch stream at a time.
 */
package com.mibevo.hktgeneral;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Follows one drag from the down event to the up event. The position is the mean of the fingers
 * down, so adding or lifting a finger does not count as a movement. A view may pass the same
 * event from onInterceptTouchEvent and from onTouchEvent: it counts once.
 */
public class HKTPanGestureDetector {
    public interface OnPanGestureListener {
        /**
         * At the down event; false refuses the gesture.
         */
        boolean onPanStart();
        boolean onPan(HKTPanGestureDetector detector);
        /**
         * At the up or cancel event, also when nothing moved.
         */
        void onPanEnd(HKTPanGestureDetector detector);
    }

    private final OnPanGestureListener mListener;
    private final int mTouchSlop;
    /**
     * Read once at construction. Speeds are divided by this size, so it does not follow a later
     * rotation.
     */
    private final int mScreenWidth;
    private final int mScreenHeight;
    private boolean mInProgress;
    private boolean mMoving;
    /**
     * Start is the point the slop is measured from. It is shifted at every finger change so that
     * only real movement counts.
     */
    private float mStartX, mStartY;
    private float mLastX, mLastY;
    private long mLastTime;
    private float mDeltaX, mDeltaY;
    private float mSpeedX, mSpeedY;
    /**
     * The last event seen, kept to drop a repeat. -1 matches no action, so the first event is
     * never dropped.
     */
    private int mSeenAction = -1;
    private long mSeenTime;
    private float mSeenX, mSeenY;

    public HKTPanGestureDetector(Context context, OnPanGestureListener listener) {
        mListener = listener;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A repeat has the same action, event time and first-finger position. It returns the
        // earlier result without touching any state.
        if (action == mSeenAction && event.getEventTime() == mSeenTime && event.getX() == mSeenX && event.getY() == mSeenY) {
            return mInProgress;
        }
        mSeenAction = action;
        mSeenTime = event.getEventTime();
        mSeenX = event.getX();
        mSeenY = event.getY();

        // The finger that goes up at ACTION_POINTER_UP no longer counts in the mean.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int fingers = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                fingers++;
            }
        }
        x /= fingers;
        y /= fingers;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Deltas and speeds are cleared so that a tap reports zero movement to onPanEnd.
            mInProgress = mListener.onPanStart();
            mMoving = false;
            mStartX = x;
            mStartY = y;
            mDeltaX = mDeltaY = mSpeedX = mSpeedY = 0;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            // Moving start by the jump of the mean keeps the offset from start unchanged. With one
            // finger at 100 and a second going down at 300, the mean jumps to 200 and start moves
            // 100 with it, so no movement shows.
            mStartX += x - mLastX;
            mStartY += y - mLastY;
            break;
        case MotionEvent.ACTION_MOVE:
            // A refused gesture ignores all moves and ends without onPanEnd.
            if (!mInProgress) {
                break;
            }
            // Moves within the touch slop of the down point are still a tap.
            if (!mMoving && Math.hypot(x - mStartX, y - mStartY) > mTouchSlop) {
                mMoving = true;
            }
            if (mMoving) {
                // At least 1 ms, so two moves with the same event time do not divide by zero.
                long time = Math.max(1, event.getEventTime() - mLastTime);
                mDeltaX = x - mLastX;
                mDeltaY = y - mLastY;
                // Example: 60 pixels in 10 ms on a 600-pixel-wide screen is 60 / 600 / 10 = 0.01
                // widths per millisecond.
                mSpeedX = mDeltaX / mScreenWidth / time;
                mSpeedY = mDeltaY / mScreenHeight / time;
                // The return value of onPan is not used.
                mListener.onPan(this);
            } else {
                // Returns before mLastX, mLastY and mLastTime are set. The first pan is therefore
                // measured from the down or the last finger change: a drag from 100 to 103 and
                // then to 160 reports a delta of 60 in its first onPan.
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mInProgress) {
                mInProgress = false;
                mListener.onPanEnd(this);
            }
            // Returns false before the last point is stored; the next down sets every field again.
            return false;
        }
        mLastX = x;
        mLastY = y;
        mLastTime = event.getEventTime();
        return mInProgress;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Pixels moved since the previous event.
     */
    public float getDeltaX() {
        return mDeltaX;
    }

    public float getDeltaY() {
        return mDeltaY;
    }

    /**
     * Speed of the last movement, in screen widths per millisecond.
     */
    public float getSpeedX() {
        return mSpeedX;
    }

    /**
     * Speed of the last movement, in screen heights per millisecond.
     */
    public float getSpeedY() {
        return mSpeedY;
    }
}
