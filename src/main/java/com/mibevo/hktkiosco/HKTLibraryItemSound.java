/*
 * Sound item whose encoded bytes sit inside the magazine file. The constructor records their
 * offset and length. loadData copies those bytes to a cache file named after the item and opens a
 * MediaPlayer on it, with each call counted against freeData. The playback methods act on that
 * player and do nothing while none exists.
 */
package com.mibevo.hktkiosco;

import android.media.MediaPlayer;
import android.net.Uri;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTFile;

import java.io.File;

public class HKTLibraryItemSound extends HKTLibraryItem {
    private int mDataLength;
    private int mDataLocation;
    private int mCount;
    private MediaPlayer mMediaPlayer;

    public HKTLibraryItemSound(HKTFile file) {
        super(file);
        mType = HKTLibraryItemType.HKTLibraryItemTypeSound;

        // sound type, not used
        file.readExternalString();

        mDataLength = file.readInt();
        mDataLocation = file.getPos();
        file.seekPos(mDataLocation + mDataLength);

        mCount = 0;
        mMediaPlayer = null;
    }

    private File saveToCache() {
        HKTMagazine magazine = HKTMagazine.currentMagazine();
        // Taking getName() of a File keeps only the last path component of the item name.
        String cacheName = new File(this.getName() + ".tmp").getName();
        File cacheFile = magazine.getCacheFile(cacheName);

        mFile.saveSubDataToFile(mDataLocation, mDataLength, cacheFile);

        return cacheFile;
    }

    public void loadData() {
        mCount += 1;
        // Only the first holder opens a player, and later calls just raise the count; if
        // MediaPlayer.create returns null, the next loadData tries again.
        if (mMediaPlayer != null) return;

        File cacheFile = saveToCache();
        if (cacheFile != null) mMediaPlayer = MediaPlayer.create(HKTApplication.getContext(), Uri.fromFile(cacheFile));
    }

    public void freeData() {
        mCount -= 1;
        // The player is released only when the last holder frees it.
        if (mCount == 0) {
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void play() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    public Boolean isPlaying() {
        return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
    }

    public void pause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    public void stop() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
    }
}
