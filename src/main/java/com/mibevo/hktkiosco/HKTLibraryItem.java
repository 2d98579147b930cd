/*
 * Base for items read from a magazine file: the constructor reads the item's name at the file's
 * current position and leaves the file just past it, so each subclass constructor can read its own
 * fields next and set mType; a counter tracks how many holders have the item loaded.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTLibraryItem {
    public interface HKTLibraryItemType {
        int HKTLibraryItemTypeNone = 0;
        int HKTLibraryItemTypeImage = 1;
        int HKTLibraryItemTypeSound = 2;
        int HKTLibraryItemTypeVideo = 3;
        int HKTLibraryItemTypePDFPage = 4;
        int HKTLibraryItemTypeIcon = 5;
    }

    /**
     * Starts at 1, so the creator already counts as one load and one matching loadDecrease brings
     * it to 0.
     */
    private int mLoadCount = 1;

    protected HKTFile mFile;
    protected int mType;
    protected String mName;

    public int getItemType() { return mType; }
    public String getName() { return mName; }

    public HKTLibraryItem(HKTFile file) {
        mFile = file;
        mName = mFile.readExternalString();
    }

    public void loadIncrease() {
        mLoadCount++;
    }

    public void loadDecrease() { mLoadCount--; }

    public int loadCount() {
        return mLoadCount;
    }
}
