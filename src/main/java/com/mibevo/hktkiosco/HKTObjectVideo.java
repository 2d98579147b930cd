/*
 * Represents a page object that refers to a video in the library by index. The constructor reads
 * that index from the file stream after the base fields, loadData resolves it, and freeData
 * releases it.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTObjectVideo extends HKTObject {
    
    protected int mVideoIndex;
    protected HKTLibraryItemVideo mVideo;

    public HKTObjectVideo(HKTFile file, HKTLibrary library) {
        super(file, library);
        mType = HKTObjectType.HKTObjectTypeVideo;
        mVideo = null;
        mVideoIndex = file.readInt();
    }

    public void loadData() {
        HKTLibraryItem libraryItem = mLibrary.loadItem(mVideoIndex);
        // mVideo is set only when the library returns an item of video type, so otherwise it stays
        // null.
        if (libraryItem == null || libraryItem.getItemType() != HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeVideo)
            return;
        mVideo = (HKTLibraryItemVideo)libraryItem;
    }    

    public void freeData() {
        mLibrary.freeItem(mVideoIndex);
        mVideo = null;
    }
    
    public HKTLibraryItemVideo getLibraryItemVideo() {
    	return mVideo;
    }
    
 
}
