/*
 * Checks that MediaActivity shows one of three things, chosen by a library flag and an index
 * extra: the magazine's about image, a library icon as an image, or a library video in a video
 * player. It also checks that the activity lets the video item go when destroyed. show builds and
 * sets up the activity from those extras, content takes the first child of the activity's content
 * frame, and imageWidth reads the width of the bitmap that child shows. The test opens a magazine
 * first, making it the current one, before any activity is shown.
 */
package com.mibevo.magazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.mibevo.MagazineWriter;
import com.mibevo.hktgeneral.HKTFile;
import com.mibevo.hktkiosco.HKTLibrary;
import com.mibevo.hktkiosco.HKTLibraryItem;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTUIVideoPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A library value of false with index -1 selects the about image; true selects the library
     * item at index.
     */
    private static ActivityController<MediaActivity> show(boolean library, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class)
                .putExtra("MEDIACTIVITY_LIBRARY", library).putExtra("MEDIACTIVITY_INDEX", index);
        return Robolectric.buildActivity(MediaActivity.class, intent).setup();
    }

    private static View content(ActivityController<MediaActivity> controller) {
        return ((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int imageWidth(ActivityController<MediaActivity> controller) {
        return ((BitmapDrawable)((ImageView)content(controller)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsTheAboutImageAnIconOrAVideoAndFreesWhatItLoaded() throws Exception {
        MagazineWriter writer = new MagazineWriter();
        writer.about = MagazineWriter.png(40, 30, 0x0000FF);
        int icon = writer.icon("icono", 0xFF0000);
        int video = writer.media(3, "video", PageObjectsTest.VIDEO);
        writer.page("p1", 600, 800, 1f);
        writer.group("g", true, writer.article("a", true, false, 0));
        // Constructing the magazine is enough to make it current, so the instance is not kept.
        new HKTMagazine(RuntimeEnvironment.getApplication(), new HKTFile(writer.write(folder.newFile()).getPath()));
        HKTLibrary library = HKTMagazine.currentMagazine().getLibrary();

        // The about PNG is 40 wide and the icon's bitmap comes out 128 wide, so the widths tell
        // the two sources apart.
        assertEquals(40, imageWidth(show(false, -1)));
        assertEquals(128, imageWidth(show(true, icon)));

        ActivityController<MediaActivity> controller = show(true, video);
        // The test loads and frees the item once itself. Whatever keeps the item alive after that
        // is the activity, so after destroy a fresh loadItem must return a different object.
        HKTLibraryItem item = library.loadItem(video);
        library.freeItem(video);
        VideoView videoView = MagazineActivityTest.find(content(controller), VideoView.class);
        assertEquals(HKTUIVideoPlayer.class, content(controller).getClass());
        // The URI is set asynchronously, so the test polls for it before reading the cache file.
        ViewKioscoTest.waitUntil(() -> shadowOf(videoView).getVideoURIString() != null);
        // The video bytes are copied into video.tmp in the magazine cache, the file the player is
        // given.
        assertArrayEquals(PageObjectsTest.VIDEO, Files.readAllBytes(HKTMagazine.currentMagazine().getCacheFile("video.tmp").toPath()));
        controller.destroy();
        assertNotSame(item, library.loadItem(video));
    }
}
