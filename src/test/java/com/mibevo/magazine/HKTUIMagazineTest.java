/*
 * Drives the magazine reader view with made-up touch input, using the helpers in
 * MagazineActivityTest to open a written magazine, drag, tap and read which page is shown. Each
 * gesture goes through the view's own touch handling. The main looper is then idled so that
 * animations settle before the assertions. The tests cover page turns by distance or speed, moving
 * between articles on the other axis, two-page spreads in landscape, pinch zoom limits and tapping
 * to hide and show the bars.
 */
package com.mibevo.magazine;

import static com.mibevo.magazine.MagazineActivityTest.drag;
import static com.mibevo.magazine.MagazineActivityTest.find;
import static com.mibevo.magazine.MagazineActivityTest.open;
import static com.mibevo.magazine.MagazineActivityTest.shown;
import static com.mibevo.magazine.MagazineActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mibevo.MagazineWriter;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.mibevo.hktkiosco.HKTUIPageSingle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Turning pages, zooming and showing the bars in MagazineActivity (screen 600x960). */
@RunWith(RobolectricTestRunner.class)
public class HKTUIMagazineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dragPastHalfOrFlingTurnsPageAndShortSlowDragSnapsBack() throws Exception {
        HKTUIMagazine magazine = open(MagazineActivityTest.threePages(), folder.newFile());
        // A 200 px drag over 1 s is a third of the 600 px width and slow, so the page snaps back
        // to p1.
        drag(magazine, 500, 500, 300, 500, 10, 1000);
        assertEquals("p1", shown(magazine));
        // After the snap back only one single-page view is left among the magazine's children.
        assertEquals(1, count(magazine));
        // 400 px is past half the width, so the page turns even though the drag is slow.
        drag(magazine, 500, 500, 100, 500, 10, 1000);
        assertEquals("p2", shown(magazine));
        // Only 100 px, but done in 20 ms, which is fast enough to count as a fling.
        drag(magazine, 500, 500, 400, 500, 2, 20);
        assertEquals("p3", shown(magazine));
        // No page past the ends.
        drag(magazine, 500, 500, 100, 500, 2, 20);
        assertEquals("p3", shown(magazine));
        // Dragging to the right goes back one page.
        drag(magazine, 100, 500, 400, 500, 2, 20);
        assertEquals("p2", shown(magazine));
        drag(magazine, 100, 500, 400, 500, 2, 20);
        drag(magazine, 100, 500, 500, 500, 2, 20);
        assertEquals("p1", shown(magazine));
        // After turning back to p1, the page view found first has no horizontal shift left.
        assertEquals(0f, ((HKTUILayoutParams)find(magazine, HKTUIPageSingle.class).getLayoutParams()).translateX, 0);
    }

    private static int count(HKTUIMagazine magazine) {
        int pages = 0;
        for (int i = 0; i < magazine.getChildCount(); i++) {
            pages += magazine.getChildAt(i) instanceof HKTUIPageSingle ? 1 : 0;
        }
        return pages;
    }

    @Test
    public void otherAxisMovesBetweenArticlesAsGroupAndArticleSay() throws Exception {
        MagazineWriter writer = new MagazineWriter();
        for (String id : new String[] {"a1", "a2", "b1", "b2"}) {
            writer.page(id, 600, 800, 2f);
        }
        // Articles one under the other; a's pages side by side, b's one under the other.
        writer.group("g", false, writer.article("a", true, false, 0, 1), writer.article("b", true, true, 2, 3));
        HKTUIMagazine magazine = open(writer, folder.newFile());

        // A left drag turns a1 to a2 inside article a; a second left drag finds no page after a2
        // and stays.
        drag(magazine, 500, 500, 100, 500, 2, 20);
        assertEquals("a2", shown(magazine));
        drag(magazine, 500, 500, 100, 500, 2, 20);
        assertEquals("a2", shown(magazine));
        // An upward drag moves on to the next article, from a2 to b1.
        drag(magazine, 300, 800, 300, 100, 2, 20);
        assertEquals("b1", shown(magazine));
        // Pages inside b run vertically, so the same upward drag turns b1 to b2, and the left drag
        // after it does nothing.
        drag(magazine, 300, 800, 300, 100, 2, 20);
        assertEquals("b2", shown(magazine));
        drag(magazine, 500, 500, 100, 500, 2, 20);
        assertEquals("b2", shown(magazine));
        // Two downward drags go back from b2 to b1, then to article a, which opens on a1.
        drag(magazine, 300, 100, 300, 800, 2, 20);
        drag(magazine, 300, 100, 300, 800, 2, 20);
        assertEquals("a1", shown(magazine));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void spreadsPairPagesByStartLeft() throws Exception {
        for (boolean startLeft : new boolean[] {true, false}) {
            MagazineWriter writer = new MagazineWriter();
            for (int i = 1; i <= 4; i++) {
                writer.page("p" + i, 600, 800, 2f);
            }
            // startLeft decides whether p1 opens as the left page of a spread or alone on the
            // right, shown as -|p1.
            writer.group("g", true, writer.article("a", startLeft, false, 0, 1, 2, 3));
            HKTUIMagazine magazine = open(writer, folder.newFile());
            assertEquals(startLeft ? "p1|p2" : "-|p1", shown(magazine));
            drag(magazine, 900, 300, 700, 300, 2, 20);
            assertEquals(startLeft ? "p3|p4" : "p2|p3", shown(magazine));
            drag(magazine, 900, 300, 700, 300, 2, 20);
            // With startLeft the spread p3|p4 is the last and stays; without it p4 ends alone on
            // the left.
            assertEquals(startLeft ? "p3|p4" : "p4|-", shown(magazine));
        }
    }

    private static void pinch(View view, float from, float to) {
        // Two pointers, ids 0 and 1, sit on a vertical line at x 300 placed evenly around y 480,
        // so half is half the distance between the fingers.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            float half = from + (to - from) * i / 10;
            at[0].y = 480 - half;
            at[1].y = 480 + half;
            at[0].x = at[1].x = 300;
            // Step 0 puts the first finger down, step 1 adds the second with its pointer index
            // shifted into the action, and later steps move both.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Only the first down reports a pointer count of 1; from step 1 both pointers are
            // sent.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts first, its index again encoded in the action, then the first
        // finger lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void pinchZoomsBetweenOneAndThePagesMaximum() throws Exception {
        HKTUIMagazine magazine = open(MagazineActivityTest.threePages(), folder.newFile());
        HKTUILayoutParams params = (HKTUILayoutParams)find(magazine, HKTUIPageSingle.class).getLayoutParams();
        // Spreading from 100 to 400 is a 4x pinch, which stops at the page's maximum zoom of 2.
        pinch(magazine, 100, 400);
        assertEquals(2f, params.scale, 1e-3);
        // Closing the fingers back down stops at 1, the lower limit.
        pinch(magazine, 400, 100);
        assertEquals(1f, params.scale, 1e-3);
        // A 2x pinch from scale 1 is only checked to land strictly between 1.2 and 1.9, away from
        // both limits.
        pinch(magazine, 100, 200);
        assertTrue(params.scale > 1.2f && params.scale < 1.9f);
        assertEquals("p1", shown(magazine));
        // A pinch is no tap: the bars stay as they were.
        assertTrue(find(magazine, HKTUIBarTop.class).isShown() && find(magazine, HKTUIBarIndex.class).isShown());
    }

    @Test
    public void tapHidesAndShowsTheBarsAndTheOpenSidePanel() throws Exception {
        HKTUIMagazine magazine = open(MagazineActivityTest.threePages(), folder.newFile());
        HKTUIBarTop bar = find(magazine, HKTUIBarTop.class);
        HKTUIBarIndex index = find(magazine, HKTUIBarIndex.class);
        HKTUITableOfContents contents = find(magazine, HKTUITableOfContents.class);
        // Opens the table of contents and idles 1 s so the panel is showing before the taps.
        magazine.toggleUITableOfContents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(contents.isShown());

        // A tap hides both bars and the open panel; a second tap brings all three back without
        // turning the page.
        tap(magazine, 300, 500);
        assertFalse(bar.isShown() || index.isShown() || contents.isShown());
        tap(magazine, 300, 500);
        assertTrue(bar.isShown() && index.isShown() && contents.isShown());
        assertEquals("p1", shown(magazine));
    }
}
