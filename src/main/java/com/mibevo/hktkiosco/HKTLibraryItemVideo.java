/*
 * Video item: reads a discarded type string and the payload length, records where the bytes start
 * and skips them; saveVideoToCache later copies exactly that range into the given file.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

import java.io.File;

public class HKTLibraryItemVideo extends HKTLibraryItem {
    protected String mVideoPath;
    protected int mLocation;
    protected int mLength;

    public String getVideoPath() { return mVideoPath; }

    public HKTLibraryItemVideo(HKTFile file) {
        super(file);
        mType = HKTLibraryItemType.HKTLibraryItemTypeVideo;
        // video type, not used
        file.readExternalString();
        mLength = file.readInt();
        mLocation = file.getPos();
        file.seekPos(mLocation + mLength);
    }

    public void saveVideoToCache(File cacheFile) {
        mFile.saveSubDataToFile(mLocation, mLength, cacheFile);
    }
}
