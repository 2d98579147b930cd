/*
 * Feeds made-up touch sequences to the swipe detector and records which direction callback fires.
 * The fling helper sends a down, four evenly spaced moves and an up, all starting from (300,300),
 * so distance and duration together set the speed. The listener's onSwipeStart answer, held in
 * mStart, decides whether a gesture is taken at all. The test first checks that each direction
 * maps to its callback, then that short, slow or refused gestures add nothing.
 */
package com.mibevo.hktgeneral;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HKTSwipeGestureDetectorTest {
    private final List<String> mSwipes = new ArrayList<>();
    /**
     * onSwipeStart reads this on every gesture; it is set to false only for the final refused
     * fling.
     */
    private boolean mStart = true;
    private final HKTSwipeGestureDetector mDetector = new HKTSwipeGestureDetector(RuntimeEnvironment.getApplication(),
            new HKTSwipeGestureDetector.OnSwipeGestureListener() {
                public boolean onSwipeStart() {
                    return mStart;
                }

                public void onSwipeTop(HKTSwipeGestureDetector d) {
                    mSwipes.add("top");
                }

                public void onSwipeBottom(HKTSwipeGestureDetector d) {
                    mSwipes.add("bottom");
                }

                public void onSwipeLeft(HKTSwipeGestureDetector d) {
                    mSwipes.add("left");
                }

                public void onSwipeRight(HKTSwipeGestureDetector d) {
                    mSwipes.add("right");
                }
            });

    private void fling(float dx, float dy, long millis) {
        long t = SystemClock.uptimeMillis();
        mDetector.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int i = 1; i <= 4; i++) {
            // Move i of 4 lies at i quarters of both the distance and the time, e.g. dx 200 over
            // 100 ms puts move 2 at x 400 after 50 ms.
            mDetector.onTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, MotionEvent.ACTION_MOVE, 300 + dx * i / 4, 300 + dy * i / 4, 0));
        }
        mDetector.onTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void flingsWithinTheLimitsBecomeTheFourCallbacks() {
        fling(200, 0, 100);
        // The larger axis decides: 200 to the left with 50 down still counts as left, and 200 up
        // with 30 right as top.
        fling(-200, 50, 100);
        fling(0, 200, 100);
        fling(30, -200, 100);
        assertEquals(List.of("right", "left", "bottom", "top"), mSwipes);

        // Too short, too slow, or refused by onSwipeStart.
        fling(80, 0, 50);
        // 200 px over 400 ms is 0.5 px/ms, a quarter of the 2 px/ms of the accepted flings, and is
        // dropped.
        fling(200, 0, 400);
        mStart = false;
        fling(200, 0, 100);
        assertEquals(4, mSwipes.size());
    }
}
