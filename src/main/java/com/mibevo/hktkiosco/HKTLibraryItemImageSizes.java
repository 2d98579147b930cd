/*
 * Describes one resolution level as a grid of tiles stored back to back in the file, rows outer
 * and columns inner. Each tile is stored as a width, a height, a byte length and then its data.
 * The constructor records every tile's offset and length and skips over the data. loadMemory and
 * freeMemory must be called in pairs: they copy all tile bytes into memory and drop them again,
 * keeping a count of holders. generateImage decodes one tile only while the bytes are loaded.
 */
package com.mibevo.hktkiosco;

import android.graphics.Bitmap;

import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTFile;

import java.util.ArrayList;

public class HKTLibraryItemImageSizes {
    private int mCols;
    private int mRows;
    private int mWidth;
    private int mHeight;
    private int mLastWidth;
    private int mLastHeight;
    private int[] mFileDataLocation;
    private int[] mFileDataLength;
    private ArrayList<byte[]> mDataArray;
    private int mDataLoaded;
    private HKTFile mFile;

    public HKTLibraryItemImageSizes(HKTFile file) {
        mFile = file;
        mCols = mFile.readInt();
        mRows = mFile.readInt();

        mFileDataLocation = new int[mCols * mRows];
        mFileDataLength = new int[mCols * mRows];
        mDataArray = null;
        mDataLoaded = 0;

        for (int j = 0; j < mRows; j++) {
            for (int i = 0; i < mCols; i++) {
                int w, h;
                w = mFile.readInt();
                h = mFile.readInt();
                if (i == 0 && j == 0) {
                    mWidth = w;
                    mHeight = h;
                }
                // Only the first column of the last row and the last column of the first row set
                // the edge sizes; every other tile's width and height are read and discarded.
                if (i == 0 && j == mRows - 1)
                    mLastHeight = h;
                if (j == 0 && i == mCols - 1)
                    mLastWidth = w;
                // Row-major index: in a 3-column grid, row 1 column 2 maps to 5.
                int location = mCols * j + i;
                mFileDataLength[location] = mFile.readInt();
                mFileDataLocation[location] = mFile.getPos();
                // Skipping the payload leaves the file at the next tile's width.
                mFile.seekPos(mFileDataLocation[location] + mFileDataLength[location]);

            }
        }
    }

    public int getCols() { return mCols; }
    public int getRows() { return mRows; }

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }

    public int getLastWidth() { return mLastWidth; }
    public int getLastHeight() { return mLastHeight; }

    public int getTotalWidth() { return (mCols - 1) * mWidth + mLastWidth; }
    public int getTotalHeight() { return (mRows - 1) * mHeight + mLastHeight; }

    public boolean isMemoryLoaded() { return (mDataArray != null); }

    public void loadMemory() {
        // Counts holders; only the first call reads the bytes, and later calls just raise the
        // count.
        mDataLoaded += 1;
        if (mDataArray == null) {
            mDataArray = new ArrayList<byte[]>(mRows*mCols);
            for (int j = 0; j < mRows; j++) {
                for (int i = 0; i < mCols; i++) {
                    int location = mCols * j + i;
                    byte[] data = mFile.getSubDataFile(mFileDataLocation[location], mFileDataLength[location]);
                    mDataArray.add(data);
                }
            }
        }
    }

    public void freeMemory() {
        mDataLoaded -= 1;
        // The bytes are dropped only when the last holder frees them.
        if (mDataLoaded == 0)
            mDataArray = null;
    }

    public Bitmap generateImage(int col, int row) {
        Bitmap bitmap = null;
        // Returns null for a tile outside the grid or when the bytes are not loaded.
        if (col >= 0 && col < mCols && row >= 0 && row < mRows && mDataArray != null) {
            byte[] data = mDataArray.get(mCols * row + col);

            // Every tile is decoded with the first tile's width and height as the target, even in
            // the narrower last column and row.
            bitmap = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, mWidth, mHeight);
        }
        return bitmap;
    }

}
