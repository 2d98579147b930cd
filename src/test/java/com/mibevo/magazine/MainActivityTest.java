/*
 * Drives the kiosk's main screen under Robolectric with a catalogue that is stored in the kiosk
 * preferences before the activity starts, then checks what the kiosk list shows. magazine builds
 * one catalogue entry as JSON text, and listedTitles drains the main looper and reads each
 * thumbnail's title. Both tests point HTTPS at a local proxy on a closed port so the start-up
 * version check fails. The second test drags the list with raw touch events, draining the queue
 * every few moves, then inspects dates, covers and the list's recycle pool by reflection.
 */
package com.mibevo.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.khameleon.minjus.R;
import com.mibevo.MagazineWriter;
import com.mibevo.hktkiosco.HKTKiosco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only id, name, date and categories vary. categories is pasted in as raw JSON, so callers
     * pass the brackets too, as in "[-1]" or "[2]". The file is the id plus ".hkt", and the cover
     * is always cover.png, which these tests never write to storage, so magazine covers stay
     * absent.
     */
    static String magazine(String id, String name, String date, String categories) {
        return "{\"uniqueid\":\"" + id + "\",\"image\":\"cover.png\",\"name\":\"" + name + "\",\"description\":\"d\","
                + "\"releasedate\":\"" + date + "\",\"releasedatestr\":\"" + date + "\",\"fileversion\":1,\"file\":\"" + id + ".hkt\","
                + "\"filemd5\":\"x\",\"filesize\":10,\"previewversion\":1,\"preview\":\"\",\"previewmd5\":\"\",\"previewsize\":0,"
                + "\"googleplay\":\"\",\"categories\":" + categories + ",\"samplepages\":[]}";
    }

    static List<String> listedTitles(MainActivity activity) {
        // Runs the posted main-thread work first, so that the list's children are the ones it has
        // laid out once start-up work is done.
        shadowOf(Looper.getMainLooper()).idle();
        HKTUIKioscoList list = activity.findViewById(R.id.hktUIKioscoList);
        List<String> titles = new ArrayList<>();
        // Only the list's current children are read, in child order, so titles scrolled out of
        // view are not returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View thumb = list.getChildAt(i);
            titles.add(((TextView)thumb.findViewById(R.id.textViewThumbTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsTitleVersionAndStoredCatalogue() {
        // A closed port: the version check on start fails at once.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        // Category 2 has parentid 1, so it sits under Motor. m3 belongs to category 2, while m1
        // and m2 carry -1, the value that puts them at the top level in the assertion below.
        String catalogue = "{\"categories\":[{\"id\":1,\"image\":\"\",\"name\":\"Motor\"},{\"id\":2,\"parentid\":1,\"image\":\"\",\"name\":\"Coches\"}],"
                + "\"magazines\":[" + magazine("m2", "Nueva", "2026-05-01", "[-1]") + "," + magazine("m1", "Antigua", "2026-01-01", "[-1]") + ","
                + magazine("m3", "Dentro", "2026-02-01", "[2]") + "]}";
        // commit() writes synchronously, so the catalogue is in place before the activity is built
        // and reads it at start.
        RuntimeEnvironment.getApplication().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(HKTKiosco.kKIOSCO_DATA, catalogue).commit();

        // setup() takes the activity through create, start, resume and visible, so the start-up
        // loading has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The top-level category comes first, then the top-level magazines by release date, oldest
        // first. Antigua has the earlier date, so it precedes Nueva even though Nueva comes first
        // in the JSON. Coches and Dentro, which are nested under Motor, are not listed.
        assertEquals(List.of("Motor", "Antigua", "Nueva"), listedTitles(activity));
        assertEquals("Kiosco Digital", ((TextView)activity.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Versión 1.0", ((TextView)activity.findViewById(R.id.textViewVersion)).getText().toString());
    }

    @Test
    public void magazinesScrolledIntoReusedThumbnailsShowTheirDateAndNoOtherCover() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        StringBuilder catalogue = new StringBuilder("{\"categories\":[");
        // Three categories, C1 to C3, all pointing at the same cover file c.png. A comma goes
        // before every entry but the first.
        for (int i = 1; i <= 3; i++) {
            catalogue.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"image\":\"c.png\",\"name\":\"C").append(i).append("\"}");
        }
        // The categories have a cover; the magazines' covers are not here yet.
        Files.write(MainApplication.getStorageFilePath("categories", "c.png").toPath(), MagazineWriter.png(20, 30, 0xFF0000));
        catalogue.append("],\"magazines\":[");
        // Eighteen top-level magazines, M1 to M18, dated on days 1 to 18 of one month. With the
        // three categories that makes 21 thumbnails in date order.
        for (int i = 1; i <= 18; i++) {
            // %02d pads the day to two digits so the strings match the expected list exactly.
            String date = String.format("2026-01-%02d", i);
            catalogue.append(i > 1 ? "," : "").append(magazine("m" + i, "M" + i, date, "[-1]"));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(HKTKiosco.kKIOSCO_DATA, catalogue.append("]}").toString()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HKTUIKioscoList list = activity.findViewById(R.id.hktUIKioscoList);

        // A drag up to the end of the list: the categories' thumbnails scroll off and show magazines.
        // The main thread runs its queue after every third move, so a thumb is queued off more than once.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 900, 0));
        // y runs from 870 down in 30-pixel steps to -1980, which is 96 moves. Each event is
        // timestamped 900 - y, so time grows with distance, and the finger moves upward toward the
        // end of the list.
        for (int y = 870; y > -2000; y -= 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 900 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
            // This holds for every third y: 810, 720, 630 and so on down to -1980, since Java's
            // remainder of a negative multiple of 90 is also 0.
            if (y % 90 == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The up event ends the drag, and the idle afterwards runs whatever the release posted
        // before the children are read.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 100, -2000, 0));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView date = list.getChildAt(i).findViewById(R.id.textViewThumbReleaseDate);
            // A hidden date view is recorded as null, so the comparison also requires every
            // remaining thumbnail to be showing its date.
            dates.add(date.isShown() ? date.getText().toString() : null);
            Drawable cover = ((ImageView)list.getChildAt(i).findViewById(R.id.imageViewThumb)).getDrawable();
            // Magazine covers are never written, so any drawable must be empty. A bitmap here
            // would be a category's cover left on a thumbnail that was reused for a magazine.
            assertTrue(cover == null || ((BitmapDrawable)cover).getBitmap() == null);
        }
        // Each thumb taken off is kept for reuse once, so the next one needs no new thumb.
        List<View> recycled = ReflectionHelpers.getField(list, "mRecycle");
        // A set built from the same views is as large as the list only if no view is pooled twice.
        assertEquals(new HashSet<>(recycled).size(), recycled.size());
        // The last nine magazines, from the tenth to the eighteenth, in child order.
        assertEquals(List.of("2026-01-10", "2026-01-11", "2026-01-12", "2026-01-13", "2026-01-14", "2026-01-15",
                "2026-01-16", "2026-01-17", "2026-01-18"), dates);
    }
}
