/*
 * Opens a magazine built by objects(), with one page full of objects and a second empty page, and
 * checks how the reader reacts. Buttons start intents, play a sound, go to a page, toggle
 * visibility, set a slider image or show one group. Sliders and page turns respond to drags, tile
 * images load only the size their view needs, the video player plays from a cache file, and
 * background music and the page sound follow the mute button. Before each test every media source
 * reports a 60-second length. The helpers find a view by its object id and click with a one-second
 * drain of the main looper.
 */
package com.mibevo.magazine;

import static com.mibevo.magazine.MagazineActivityTest.drag;
import static com.mibevo.magazine.MagazineActivityTest.find;
import static com.mibevo.magazine.MagazineActivityTest.open;
import static com.mibevo.magazine.MagazineActivityTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.khameleon.minjus.R;
import com.mibevo.MagazineWriter;
import com.mibevo.hktkiosco.HKTLibraryItemImage;
import com.mibevo.hktkiosco.HKTLibraryItemSound;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTObjectSliderImages;
import com.mibevo.hktkiosco.HKTUIObjectSliderImages;
import com.mibevo.hktkiosco.HKTUITileImage;
import com.mibevo.hktkiosco.HKTUIVideoPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The objects of a page, their button events, and the magazine's sounds. */
@RunWith(RobolectricTestRunner.class)
public class PageObjectsTest {
    /**
     * These byte contents are compared with what the reader writes to its cache files.
     */
    static final byte[] MUSIC = "music".getBytes(StandardCharsets.UTF_8);
    static final byte[] PAGE_SOUND = "page sound".getBytes(StandardCharsets.UTF_8);
    static final byte[] VIDEO = "video data".getBytes(StandardCharsets.UTF_8);
    static final byte[] SOUND = "button sound".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HKTUIMagazine mMagazine;

    /** Library: 0 PDF page, 1 image 1200x1600, 2 icon, 3-5 slider icons, 6 video, 7 sound. */
    static MagazineWriter objects() {
        MagazineWriter writer = new MagazineWriter();
        writer.music = MUSIC;
        writer.pageSound = PAGE_SOUND;
        // Each add call returns the next library index in call order, as the javadoc above lists.
        // Tests use these indexes as fixed numbers, such as 6 for the video and 7 for the sound,
        // so reordering these calls breaks them.
        int pdf = writer.pdfPage("pdf", 600, 800, 0xFFFFFF, "texto");
        int photo = writer.image("foto", 1200, 1600, 0x3366CC);
        int icon = writer.icon("icono", 0xFF0000);
        int[] slides = {writer.icon("s1", 0x00FF00), writer.icon("s2", 0x0000FF), writer.icon("s3", 0xFFFF00)};
        int video = writer.media(3, "video", VIDEO);
        int sound = writer.media(2, "sonido", SOUND);
        // The button targets are one-based where they name a slider image. "foto, slider[2]"
        // toggles both objects and sets the slider to index 1, and "slider, 3" sets index 2.
        writer.page("p1", 600, 800, 2f).pdf("pdf", pdf)
                .image("foto", 0, 0, 350, 400, photo)
                .image("icono", 300, 0, 100, 100, icon)
                .slider("slider", 100, 420, 300, 200, 1, 1, slides)
                .video("video", 0, 640, 300, 150, video)
                .button("b1", 420, 0, icon, 1, "p2")
                .button("b2", 420, 50, icon, 2, "http://www.kiosco.example/web")
                .button("b3", 420, 100, icon, 3, video)
                .button("b4", 420, 150, icon, 4, icon)
                .button("b5", 420, 200, icon, 5, sound)
                .button("b6", 470, 0, icon, 6, "foto, slider[2]")
                .button("b7", 470, 50, icon, 7, "slider, 3")
                .button("b8", 470, 100, icon, 8, "grupo[foto]")
                .button("b9", 470, 150, icon, 8, "grupo[icono]");
        // p2 has no objects. It exists so that b1 and the page-turn drags have somewhere to go,
        // and the article takes pages 0 and 1.
        writer.page("p2", 600, 800, 2f);
        writer.group("g", true, writer.article("a", true, false, 0, 1));
        return writer;
    }

    @Before
    public void openObjects() throws Exception {
        // MediaInfo takes a 60000 ms duration and a preparation delay of 0, so shadow players
        // prepare and play from any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mMagazine = open(objects(), folder.newFile());
    }

    private View view(String objectId) {
        // Views are looked up by tag, the tag being the object model that currentMagazine returns
        // for the id.
        return mMagazine.getViewByTag(HKTMagazine.currentMagazine().getObjectFromID(objectId));
    }

    private void click(String buttonId) {
        view(buttonId).performClick();
        // One second of looper time lets posted and delayed work run before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent started() {
        // Each call pops one started intent, so the intents must be read in the order the buttons
        // started them.
        return shadowOf((Activity)mMagazine.getContext()).getNextStartedActivity();
    }

    private static File cache(String name) {
        return HKTMagazine.currentMagazine().getCacheFile(name);
    }

    @Test
    public void buttonsGoToPagesOpenWebPagesShowMediaAndPlaySounds() throws Exception {
        click("b2");
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.kiosco.example/web", web.getDataString());
        click("b3");
        Intent video = started();
        assertEquals(MediaActivity.class.getName(), video.getComponent().getClassName());
        // b3 targets library index 6, the video, and b4 targets index 2, the icon. Both open
        // MediaActivity with that index.
        assertEquals(6, video.getIntExtra("MEDIACTIVITY_INDEX", -1));
        click("b4");
        assertEquals(2, started().getIntExtra("MEDIACTIVITY_INDEX", -1));

        // Loading item 7 writes its bytes to sonido.tmp. Its isPlaying state then follows b5, so
        // b5 plays this same item.
        HKTLibraryItemSound sound = (HKTLibraryItemSound)HKTMagazine.currentMagazine().getLibrary().loadItem(7);
        assertArrayEquals(SOUND, Files.readAllBytes(cache("sonido.tmp").toPath()));
        click("b5");
        assertTrue(sound.isPlaying());
        // A second press of b5 stops the sound the first press started.
        click("b5");
        assertFalse(sound.isPlaying());

        // b1 is pressed last because it leaves p1, whose buttons the earlier steps need.
        click("b1");
        assertEquals("p2", shown(mMagazine));
    }

    @Test
    public void aButtonSoundIsReleasedWhenADragTurnsThePage() {
        HKTLibraryItemSound sound = (HKTLibraryItemSound)HKTMagazine.currentMagazine().getLibrary().loadItem(7);
        click("b5");
        // The item's player is taken by reflection before the drag, so its state can still be read
        // after the item lets it go.
        MediaPlayer player = ReflectionHelpers.getField(sound, "mMediaPlayer");
        assertTrue(player.isPlaying());
        // A 150 px leftward drag from near the right edge of the 600-wide page turns to p2.
        drag(mMagazine, 590, 400, 440, 400, 2, 20);
        assertEquals("p2", shown(mMagazine));
        // END is the state after release(), so turning the page releases the player rather than
        // only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void buttonsToggleVisibilitySetTheSliderImageAndShowOneGroup() {
        HKTObjectSliderImages slider = (HKTObjectSliderImages)HKTMagazine.currentMagazine().getObjectFromID("slider");
        // b6 hides foto and slider, and its slider[2] target sets the slider to index 1.
        click("b6");
        assertEquals(View.INVISIBLE, view("foto").getVisibility());
        assertEquals(View.INVISIBLE, view("slider").getVisibility());
        assertEquals(1, slider.getCurrentImage());
        // A second press toggles foto back to visible.
        click("b6");
        assertEquals(View.VISIBLE, view("foto").getVisibility());

        // "slider, 3" selects index 2, and the slider view then holds a child tagged "2".
        click("b7");
        assertEquals(2, slider.getCurrentImage());
        assertNotNull(view("slider").findViewWithTag("2"));

        // b8 and b9 share action 8. Each leaves only its named object visible of foto and icono,
        // so the two swap.
        click("b8");
        assertEquals(View.VISIBLE, view("foto").getVisibility());
        assertEquals(View.INVISIBLE, view("icono").getVisibility());
        click("b9");
        assertEquals(View.INVISIBLE, view("foto").getVisibility());
        assertEquals(View.VISIBLE, view("icono").getVisibility());
    }

    @Test
    public void sliderPagesByDragAndTileImagesDrawTheSizeFittingTheirView() {
        HKTUIObjectSliderImages sliderView = (HKTUIObjectSliderImages)view("slider");
        HKTObjectSliderImages slider = (HKTObjectSliderImages)HKTMagazine.currentMagazine().getObjectFromID("slider");
        int[] at = new int[2];
        // Drag points come from the slider's window position, 100 px down into its 200 px height.
        sliderView.getLocationInWindow(at);
        float y = at[1] + 100;
        // The first, longer drag moves the slider from image 0 to 1, and a short quick one
        // advances it to 2. At the last image a further drag neither moves it past the end nor
        // turns the page, which stays p1.
        drag(mMagazine, at[0] + 250, y, at[0] + 50, y, 10, 1000);
        assertEquals(1, slider.getCurrentImage());
        drag(mMagazine, at[0] + 250, y, at[0] + 190, y, 2, 20);
        assertEquals(2, slider.getCurrentImage());
        drag(mMagazine, at[0] + 250, y, at[0] + 190, y, 2, 20);
        assertEquals(2, slider.getCurrentImage());
        assertEquals("p1", shown(mMagazine));

        for (String id : new String[] {"pdf", "foto"}) {
            View tile = view(id);
            // Drawing each tile into a bitmap of its own laid-out size makes it load the image
            // size that fits.
            tile.draw(new Canvas(Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // The smallest size at least as wide as the view: the PDF page is 600 wide in a 600 view, so
        // full size; the photo is 1200 wide in 350, so the 600 px size, not the 300.
        HKTLibraryItemImage pdf = (HKTLibraryItemImage)HKTMagazine.currentMagazine().getLibrary().loadItem(0);
        HKTLibraryItemImage photo = (HKTLibraryItemImage)HKTMagazine.currentMagazine().getLibrary().loadItem(1);
        // Size list index 0 is the full size. For the photo, index 1 holds the 600 px size and
        // index 2 the 300 px one.
        assertTrue(pdf.getImageSizesList().get(0).isMemoryLoaded() && !pdf.getImageSizesList().get(1).isMemoryLoaded());
        assertTrue(photo.getImageSizesList().get(1).isMemoryLoaded() && !photo.getImageSizesList().get(0).isMemoryLoaded()
                && !photo.getImageSizesList().get(2).isMemoryLoaded());

        // Taken off its page and put back with its image, a tile view draws again.
        HKTUITileImage tile = (HKTUITileImage)view("foto");
        ViewGroup page = (ViewGroup)tile.getParent();
        page.removeView(tile);
        // Removing the view from its page frees the size it had loaded.
        assertFalse(photo.getImageSizesList().get(1).isMemoryLoaded());
        tile.setLibraryItemImage(photo);
        page.addView(tile);
        // After the image is set again and the view is re-added, drawing loads the same 600 px
        // size once more.
        tile.draw(new Canvas(Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(photo.getImageSizesList().get(1).isMemoryLoaded());
    }

    @Test
    public void videoPlayerPlaysPausesAndSeeksTheVideoWrittenToTheCache() throws Exception {
        HKTUIVideoPlayer player = (HKTUIVideoPlayer)view("video");
        VideoView video = find(player, VideoView.class);
        ShadowVideoView shadow = shadowOf(video);
        // The URI arrives asynchronously, so the test polls before comparing it with the cache
        // file's path.
        ViewKioscoTest.waitUntil(() -> shadow.getVideoURIString() != null);
        assertEquals(cache("video.tmp").getPath(), shadow.getVideoURIString());
        assertArrayEquals(VIDEO, Files.readAllBytes(cache("video.tmp").toPath()));

        // The prepared callback is fired by hand. Child 1 of the player is the play button, whose
        // background becomes the pause icon while playing.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        View play = player.getChildAt(1);
        play.performClick();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(R.drawable.icon_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        SeekBar seekBar = find(player, SeekBar.class);
        // A user seek to progress 500 moves the player to 500, so bar progress and position are in
        // the same units.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        assertEquals(500, player.getCurrentPosition());
    }

    @Test
    public void videoFitsAboveItsControlsIsReloadedOnceOnErrorAndSeeksAgainAfterReattaching() throws Exception {
        HKTUIVideoPlayer player = (HKTUIVideoPlayer)view("video");
        VideoView video = find(player, VideoView.class);
        ShadowVideoView shadow = shadowOf(video);
        ViewKioscoTest.waitUntil(() -> shadow.getVideoURIString() != null);
        // A player reporting 400x200, a ratio of 2, to check that the video view keeps that
        // aspect.
        MediaPlayer twoByOne = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 400;
            }

            @Override
            public int getVideoHeight() {
                return 200;
            }
        };
        shadow.setDuration(60000);
        shadow.getOnPreparedListener().onPrepared(twoByOne);
        // Width over height must be within 0.05 of 2, so the view is sized to the video's ratio in
        // the space above its controls.
        assertEquals(2f, (float)video.getWidth() / video.getHeight(), 0.05f);

        // The cache file is written anew after an error; a second error is left to the video view.
        File cached = cache("video.tmp");
        // The first error returns true, meaning it is handled here. The rewrite is asynchronous,
        // so the test waits for the file before sending the second error, which returns false.
        assertTrue(shadow.getOnErrorListener().onError(twoByOne, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        ViewKioscoTest.waitUntil(cached::exists);
        assertFalse(shadow.getOnErrorListener().onError(twoByOne, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(cached.exists());

        ViewGroup page = (ViewGroup)player.getParent();
        page.removeView(player);
        Thread.sleep(400);
        page.addView(player);
        shadow.getOnPreparedListener().onPrepared(twoByOne);
        // A position set after reattaching and preparing must reach the seek bar, which the test
        // polls until it reads 700.
        player.setCurrentPosition(700);
        SeekBar seekBar = find(player, SeekBar.class);
        ViewKioscoTest.waitUntil(() -> seekBar.getProgress() == 700);
    }

    @Test
    public void musicAndPageSoundPlayFromTheCacheUnlessMuted() throws Exception {
        // Both players are private fields of the reader view, read by reflection.
        MediaPlayer music = ReflectionHelpers.getField(mMagazine, "mBackgroundMusic");
        MediaPlayer pageSound = ReflectionHelpers.getField(mMagazine, "mPageSound");
        assertArrayEquals(MUSIC, Files.readAllBytes(cache("backgroundmusic.tmp").toPath()));
        assertArrayEquals(PAGE_SOUND, Files.readAllBytes(cache("pagesound.tmp").toPath()));
        // The music player's data source must be the URI of the cache file.
        assertEquals(DataSource.toDataSource(mMagazine.getContext(), Uri.fromFile(cache("backgroundmusic.tmp"))), shadowOf(music).getDataSource());
        assertTrue(music.isPlaying() && music.isLooping());
        drag(mMagazine, 590, 400, 440, 400, 2, 20);
        assertEquals("p2", shown(mMagazine));
        assertTrue(pageSound.isPlaying());
        // Paused by hand, so that isPlaying being false after the next turn shows that the mute
        // kept the page sound from starting.
        pageSound.pause();

        // The mute toggle is a private field of the top bar.
        View sound = ReflectionHelpers.getField(find(mMagazine, HKTUIBarTop.class), "mButtonSound");
        sound.performClick();
        assertTrue(HKTMagazine.currentMagazine().getMuteSounds());
        assertEquals(R.drawable.icon_mute, shadowOf(sound.getBackground()).getCreatedFromResId());
        assertFalse(music.isPlaying());
        // A rightward drag turns back to p1, this time with sounds muted.
        drag(mMagazine, 300, 400, 500, 400, 2, 20);
        assertEquals("p1", shown(mMagazine));
        assertFalse(pageSound.isPlaying());
        // Pressing again unmutes, and the music plays again.
        sound.performClick();
        assertTrue(music.isPlaying());
    }
}
