/*
 * Drives HKTPanGestureDetector with hand-built MotionEvents under Robolectric. The tests check the
 * listener calls, recorded in order as strings in mCalls, and the deltas and speeds. The listener
 * answers onPanStart with mAccept, so a test can refuse a gesture. JUnit makes a new instance per
 * test, so each test starts with a fresh detector and list.
 */
package com.mibevo.hktgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HKTPanGestureDetectorTest {
    private final List<String> mCalls = new ArrayList<>();
    private boolean mAccept = true;
    private final HKTPanGestureDetector mDetector = new HKTPanGestureDetector(RuntimeEnvironment.getApplication(),
            new HKTPanGestureDetector.OnPanGestureListener() {
                public boolean onPanStart() {
                    mCalls.add("start");
                    return mAccept;
                }

                public boolean onPan(HKTPanGestureDetector d) {
                    mCalls.add("pan " + d.getDeltaX() + "," + d.getDeltaY());
                    return true;
                }

                public void onPanEnd(HKTPanGestureDetector d) {
                    mCalls.add("end");
                }
            });

    /**
     * A one-finger event with down time 0; the detector reads only its action, event time and
     * position.
     */
    static MotionEvent event(int action, long time, float x, float y) {
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    @Test
    public void tapStartsAndEndsWithoutPanning() {
        mDetector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 100, 100));
        assertTrue(mDetector.isInProgress());
        // Within the touch slop a move is still a tap.
        mDetector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 102, 101));
        mDetector.onTouchEvent(event(MotionEvent.ACTION_UP, 20, 102, 101));
        assertFalse(mDetector.isInProgress());
        assertEquals(List.of("start", "end"), mCalls);
    }

    @Test
    public void dragGivesDeltasAndSpeedInScreensPerMillisecond() {
        MotionEvent down = event(MotionEvent.ACTION_DOWN, 0, 100, 100);
        mDetector.onTouchEvent(down);
        // The repeated down is dropped, so onPanStart runs once, as the expected calls show.
        mDetector.onTouchEvent(down);
        MotionEvent move = event(MotionEvent.ACTION_MOVE, 10, 160, 100);
        // The same event from onInterceptTouchEvent and onTouchEvent counts once.
        mDetector.onTouchEvent(move);
        mDetector.onTouchEvent(move);
        // 60 pixels in 10 ms on the 600-pixel-wide test screen. The first move already passes the
        // slop, so it is measured from the down.
        assertEquals(60f / 600 / 10, mDetector.getSpeedX(), 1e-9);
        mDetector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 150, 130));
        // From 160 to 150 in 20 ms gives -10 across; downward, 30 over the 960-pixel height.
        assertEquals(-10f / 600 / 20, mDetector.getSpeedX(), 1e-9);
        assertEquals(30f / 960 / 20, mDetector.getSpeedY(), 1e-9);
        mDetector.onTouchEvent(event(MotionEvent.ACTION_UP, 40, 150, 130));
        assertEquals(List.of("start", "pan 60.0,0.0", "pan -10.0,30.0", "end"), mCalls);
    }

    @Test
    public void refusedGestureAndSecondFingerDoNotPan() {
        // Refused: the move and the up add no calls after start.
        mAccept = false;
        mDetector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 100, 100));
        mDetector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 200, 100));
        mDetector.onTouchEvent(event(MotionEvent.ACTION_UP, 20, 200, 100));
        assertEquals(List.of("start"), mCalls);

        mAccept = true;
        mDetector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 30, 100, 100));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 100;
        at[1].x = 300;
        at[1].y = 100;
        // Pointer index 1 is packed into the action. With fingers at 100 and 300, the mean becomes
        // 200, and start moves from 100 to 200 with it.
        mDetector.onTouchEvent(MotionEvent.obtain(30, 40, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[0].x = 80;
        at[1].x = 280;
        // Both fingers move 20 left, so the mean goes from 200 to 180. Measured from the shifted
        // start, that distance of 20 passes the slop, and the pan is -20 rather than including the
        // 100 jump.
        mDetector.onTouchEvent(MotionEvent.obtain(30, 50, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second start belongs to the accepted gesture; there is no end because no finger is
        // lifted.
        assertEquals(List.of("start", "start", "pan -20.0,0.0"), mCalls);
    }
}
