/*
 * Opens MagazineActivity on magazine files written by MagazineWriter and holds shared helpers that
 * other reader tests import statically. start writes the magazine to a file, passes its path in
 * the EXTRA_MAGAZINE extra and idles the main looper; open then returns the HKTUIMagazine. drag
 * and tap replay touches through dispatchTouchEvent, shown reads the visible page or spread, and
 * find searches the view tree depth first. The tests here check the first page, the bars and the
 * background on opening, and that rotating keeps the current page.
 */
package com.mibevo.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.khameleon.minjus.R;

import com.mibevo.MagazineWriter;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUIButton;
import com.mibevo.hktkiosco.HKTUIPageDouble;
import com.mibevo.hktkiosco.HKTUIPageSingle;
import com.mibevo.hktkiosco.HKTUITileImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MagazineActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Three portrait pages in one article: a PDF page with text and a button going to page p3. */
    static MagazineWriter threePages() {
        MagazineWriter writer = new MagazineWriter();
        // pdfPage returns the library index that the PDF objects on p1 and p2 both use, so both
        // pages share one PDF item.
        int pdf = writer.pdfPage("pdf1", 600, 800, 0xEEEEEE, "hola revista");
        int icon = writer.icon("icon1", 0xFF0000);
        // The button at (10,10) uses the icon's library index and targets p3, which the reader
        // tests never follow.
        writer.page("p1", 600, 800, 2f).pdf("pdf", pdf).button("go", 10, 10, icon, 1, "p3");
        writer.page("p2", 600, 800, 2f).pdf("pdf2", pdf);
        writer.page("p3", 600, 800, 2f);
        // Page indices 0, 1 and 2 refer to p1, p2 and p3 in the order they were written.
        writer.group("g", true, writer.article("a", true, false, 0, 1, 2));
        return writer;
    }

    static ActivityController<MagazineActivity> start(MagazineWriter writer, File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazineActivity.class)
                .putExtra(MagazineActivity.EXTRA_MAGAZINE, writer.write(file).getAbsolutePath());
        ActivityController<MagazineActivity> controller = Robolectric.buildActivity(MagazineActivity.class, intent).setup();
        // Idles the main looper so work posted during setup runs before callers look at the views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static HKTUIMagazine shownMagazine(ActivityController<MagazineActivity> controller) {
        // Assumes the magazine view is the first child of the activity's content view.
        return (HKTUIMagazine)((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    static HKTUIMagazine open(MagazineWriter writer, File file) throws Exception {
        return shownMagazine(start(writer, file));
    }

    /** A one-finger drag through the view's own touch handling, in steps over millis. */
    static void drag(View view, float x0, float y0, float x1, float y1, int steps, long millis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            // Step i lies at i/steps of the way in both position and time; two steps over 20 ms
            // put the moves at 10 and 20 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / steps, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        // The up comes 1 ms after the last move, so a tap with no moves still lasts millis + 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + 1, MotionEvent.ACTION_UP, x1, y1, 0));
        // Idles 2 s of looper time so turn and snap-back animations finish before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void tap(View view, float x, float y) {
        // No moves and no distance: a down and an up 51 ms apart at the same point.
        drag(view, x, y, x, y, 0, 50);
    }

    /** The id of the page the reader shows, and of its right page in a spread. */
    static String shown(HKTUIMagazine magazine) {
        for (int i = 0; i < magazine.getChildCount(); i++) {
            View child = magazine.getChildAt(i);
            // A spread is reported as left|right, with - for an empty side; the first visible page
            // view in child order decides.
            if (child instanceof HKTUIPageDouble && child.isShown()) {
                HKTPage left = ((HKTUIPageDouble)child).getPageLeft(), right = ((HKTUIPageDouble)child).getPageRight();
                return (left == null ? "-" : left.getPageID()) + "|" + (right == null ? "-" : right.getPageID());
            }
            if (child instanceof HKTUIPageSingle && child.isShown()) {
                return ((HKTPage)child.getTag()).getPageID();
            }
        }
        // Null when no page view is showing.
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Checks the view itself before its children and returns the first match, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                T found = find(((ViewGroup)view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rotationKeepsThePageShown() throws Exception {
        ActivityController<MagazineActivity> controller = start(threePages(), folder.newFile());
        HKTUIMagazine magazine = shownMagazine(controller);
        drag(magazine, 500, 500, 300, 500, 2, 20);
        drag(magazine, 500, 500, 300, 500, 2, 20);
        assertEquals("p3", shown(magazine));

        // +land turns the screen to landscape, where pages show as spreads; the last page, p3,
        // sits alone on the left.
        RuntimeEnvironment.setQualifiers("+land");
        // The magazine view is fetched again from the controller after the change instead of
        // reusing the old reference.
        controller.configurationChange().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p3|-", shown(shownMagazine(controller)));
    }

    @Test
    public void opensFirstPageWithTopBar() throws Exception {
        HKTUIMagazine magazine = open(threePages(), folder.newFile("m.hkt"));

        HKTUIPageSingle page = find(magazine, HKTUIPageSingle.class);
        assertEquals("p1", ((HKTPage)page.getTag()).getPageID());
        assertNotNull(find(page, HKTUITileImage.class));
        // The button's icon has been loaded into a drawable.
        assertNotNull(((HKTUIButton)find(page, HKTUIButton.class)).getDrawable());
        HKTUIBarTop bar = find(magazine, HKTUIBarTop.class);
        assertTrue(bar.isVisible() && bar.getHeight() > 0);
        assertNotNull(find(magazine, HKTUIBarIndex.class));
        // Without a background image the magazine gets a plain color background.
        assertEquals(0xFF204060, ((ColorDrawable)magazine.getBackground()).getColor());

        // Without index bar and search, and with a background image.
        MagazineWriter writer = threePages();
        // Setting indexBar and search to 0 turns off the index bar and the search button.
        writer.indexBar = 0;
        writer.search = 0;
        writer.background = MagazineWriter.png(60, 96, 0x00FF00);
        magazine = open(writer, folder.newFile("m2.hkt"));
        assertNull(find(magazine, HKTUIBarIndex.class));
        // With a background image, an ImageView becomes the magazine's first child.
        assertTrue(magazine.getChildAt(0) instanceof ImageView);
        bar = find(magazine, HKTUIBarTop.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // No child of the top bar may be built from the search icon.
            assertNotEquals(R.drawable.icon_search, shadowOf(bar.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }
}
