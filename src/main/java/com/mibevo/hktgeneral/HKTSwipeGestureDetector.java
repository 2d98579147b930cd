/*
 * Turns raw touch events into swipe callbacks for four directions. The owner forwards each
 * MotionEvent to onTouchEvent, which passes it to a platform GestureDetector. When a fling ends,
 * the inner listener compares the gesture's first and last events and picks the axis with the
 * larger travel. It then asks the listener through onSwipeStart whether to go on, and only if that
 * returns true calls the matching direction method with this detector.
 */
package com.mibevo.hktgeneral;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class HKTSwipeGestureDetector {
    public interface OnSwipeGestureListener {
        boolean onSwipeStart();
        void onSwipeTop(HKTSwipeGestureDetector detector);
        void onSwipeBottom(HKTSwipeGestureDetector detector);
        void onSwipeLeft(HKTSwipeGestureDetector detector);
        void onSwipeRight(HKTSwipeGestureDetector detector);
    }

    private final GestureDetector mGestureDetector;
    private final OnSwipeGestureListener      mListener;

    public HKTSwipeGestureDetector(final Context context, final OnSwipeGestureListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD       =  100;
        private static final int SWIPE_TIME_THRESHOLD  =  300;
        private static final int SWIPE_VELOCITY_THRESHOLD =  100;

        /**
         * Returning false makes onTouchEvent report the down event as unhandled, so whether the
         * rest of the gesture arrives here depends on how the caller consumes touches.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * A swipe needs all three checks: under 300 ms between first and last event, over 100 px
         * along the dominant axis, and over 100 px/s on that axis. For example, (100,200) to
         * (300,230) in 250 ms at 800 px/s gives diffX 200 and diffY 30, so it is a right swipe.
         * Equal travel on both axes falls to the vertical branch. The result stays false in every
         * branch, and any exception is printed and the fling ignored.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if ((e2.getEventTime() - e1.getEventTime()) < SWIPE_TIME_THRESHOLD) {
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                if (mListener.onSwipeStart()) {
                                    mListener.onSwipeRight(HKTSwipeGestureDetector.this);
                                }
                            } else {
                                if (mListener.onSwipeStart()) {
                                    mListener.onSwipeLeft(HKTSwipeGestureDetector.this);
                                }
                            }
                        }
                    }else{
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                if (mListener.onSwipeStart()) {
                                    mListener.onSwipeBottom(HKTSwipeGestureDetector.this);
                                }
                            } else {
                                if (mListener.onSwipeStart()) {
                                    mListener.onSwipeTop(HKTSwipeGestureDetector.this);
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
