package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTObjectVideo extends HKTObject {
    
    protected int mVideoIndex;
    protected HKTLibraryItemVideo mVideo;

    public HKTObjectVideo(HKTFile file, HKTLibrary library) {
        super(file, library);
        // video object type
        mType = 3;
        mVideo = null;
        mVideoIndex = file.readInt();
    }

    public void loadData() {
        HKTLibraryItem libraryItem = mLibrary.loadItem(mVideoIndex);
        // 3 is the video library item type
        if (libraryItem == null || libraryItem.getItemType() != 3)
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
