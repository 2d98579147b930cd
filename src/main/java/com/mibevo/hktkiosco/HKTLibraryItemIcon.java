/*
 * Reads an icon entry in one of two layouts, chosen by the current magazine's version. Before
 * version 7 it is a single data block whose offset and length are recorded and then skipped. From
 * version 7 it is a table of entries, each an offset, a width and a height. getIconData returns
 * the bytes for a requested size and checks the version again, so the current magazine must be the
 * same at both calls.
 */
package com.mibevo.hktkiosco;

import android.graphics.Point;

import com.mibevo.hktgeneral.HKTFile;

public class HKTLibraryItemIcon extends HKTLibraryItem {
    private int mDataLength;
    private int mDataLocation;
    private int[] mIndexes;
    private Point[] mSizes;

    public HKTLibraryItemIcon(HKTFile file) {
        super(file);
        mType = HKTLibraryItemType.HKTLibraryItemTypeIcon;
        mSizes = null;
        HKTMagazine magazine = HKTMagazine.currentMagazine();
        if (magazine.getMagazineVersion() < 7) {
            mDataLength = file.readInt();
            mDataLocation = file.getPos();
            // Skips the payload so the file is left at the next item; only the offset and length
            // are kept.
            file.seekPos(mDataLocation + mDataLength);
        } else {
            int count = file.readInt();
            if (count != 0) {
                mSizes = new Point[count];
                mIndexes = new int[count];
                for (int i = 0; i < count; i++) {
                    mIndexes[i] = file.readInt();
                    mSizes[i] = new Point();
                    mSizes[i].x = file.readInt();
                    mSizes[i].y = file.readInt();
                }
            }
        }
    }

    public byte[] getIconData(int width, int height) {
        HKTMagazine magazine = HKTMagazine.currentMagazine();
        if (magazine.getMagazineVersion() >= 7) {
            // no sizes in the file: an empty image
            if (mSizes == null)
                return new byte[0];
            for (int i = mSizes.length - 1; i >= 0; i--) {
                Point size = mSizes[i];
                int length;
                // Scanning from the last entry, the first one whose pixel area is larger than the
                // requested area is returned, with entry 0 as the fallback. For example, entries
                // 64x64, 32x32 and 16x16 and a 40x40 request test 256 and then 1024 against 1600
                // and end on entry 0. Each offset points at a 4-byte length followed by the data,
                // hence the +4.
                if (size.x * size.y > width * height || i == 0) {
                    mFile.seekPos(mIndexes[i]);
                    length = mFile.readInt();
                    return mFile.getSubDataFile(mIndexes[i] + 4, length);
                }
            }
        } else {
            return mFile.getSubDataFile(mDataLocation, mDataLength);
        }
        return null;
    }
}
