/*
 * Shows one item of the open magazine full screen. An ImageView is set as content first, then
 * filled with the about image or a library icon decoded to screen size, or replaced by an
 * HKTUIVideoPlayer for a video. Any other item type leaves the black image empty. A library item
 * loaded here is freed by index in onDestroy, so mLibraryIndex records which one was loaded.
 */
package com.mibevo.magazine;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.ImageView;

import com.khameleon.minjus.R;
import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktkiosco.HKTLibraryItem;
import com.mibevo.hktkiosco.HKTLibraryItemIcon;
import com.mibevo.hktkiosco.HKTLibraryItemVideo;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTUIVideoPlayer;

/**
 * Full screen view of the open magazine's about image (MEDIACTIVITY_LIBRARY false), or of the
 * icon or video at MEDIACTIVITY_INDEX in its library.
 */
public class MediaActivity extends Activity implements HKTUIVideoPlayer.HKTUIVideoPlayerCallback {
    /**
     * -1 while no library item is loaded, so onDestroy frees nothing after the about image.
     */
    private int mLibraryIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HKTMagazine magazine = HKTMagazine.currentMagazine();
        Point screenSize = MainApplication.getScreenSize();
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);

        if (!getIntent().getBooleanExtra("MEDIACTIVITY_LIBRARY", false)) {
            image.setImageBitmap(magazine.getAboutImage());
            return;
        }
        mLibraryIndex = getIntent().getIntExtra("MEDIACTIVITY_INDEX", -1);
        HKTLibraryItem item = magazine.getLibrary().loadItem(mLibraryIndex);
        if (item instanceof HKTLibraryItemIcon) {
            byte[] data = ((HKTLibraryItemIcon)item).getIconData(screenSize.x, screenSize.y);
            // Decoded toward screen size: a 2048 by 2048 icon on a 1080 by 1920 screen keeps
            // sample size 1, because 1024 is below 1080.
            image.setImageBitmap(HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, screenSize.x, screenSize.y));
        } else if (item instanceof HKTLibraryItemVideo) {
            HKTUIVideoPlayer videoPlayer = new HKTUIVideoPlayer(this);
            videoPlayer.setCallback(this);
            videoPlayer.setLibraryItemVideo((HKTLibraryItemVideo)item);
            // The video player replaces the image as content, and this activity supplies its play
            // and pause icons.
            setContentView(videoPlayer);
        }
    }

    @Override
    protected void onDestroy() {
        // The magazine may already be closed, so currentMagazine is checked before freeing.
        if (mLibraryIndex != -1 && HKTMagazine.currentMagazine() != null) {
            HKTMagazine.currentMagazine().getLibrary().freeItem(mLibraryIndex);
        }
        super.onDestroy();
    }

    @Override
    public int onUIVideoPlayerGetPlayIcon() {
        return R.drawable.icon_play;
    }

    @Override
    public int onUIVideoPlayerGetPauseIcon() {
        return R.drawable.icon_pause;
    }

    /**
     * Playback starting and stopping needs no action here.
     */
    @Override
    public void onUIVideoPlayerStartPlaying() {
    }

    @Override
    public void onUIVideoPlayerStopPlaying() {
    }
}
