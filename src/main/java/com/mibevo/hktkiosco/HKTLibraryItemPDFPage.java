/*
 * Extends an image item with the page's text, then records and skips the block that follows it, 16
 * bytes per character (four 4-byte values).
 */
package com.mibevo.hktkiosco;

import android.graphics.Rect;

import com.mibevo.hktgeneral.HKTFile;

public class HKTLibraryItemPDFPage extends HKTLibraryItemImage {
    protected String mText;
    protected Rect[] mTextRects;
    protected int mTextRectsLocation;
    protected int mTextRectsLength;

    public HKTLibraryItemPDFPage(HKTFile file) {
        super(file);
        mType = HKTLibraryItemType.HKTLibraryItemTypePDFPage;
        mText = mFile.readExternalString();
        mTextRectsLocation = mFile.getPos();
        // A 10-character text gives a 160-byte block.
        mTextRectsLength = mText.length() * 4 * 4;
        mFile.seekPos(mTextRectsLocation + mTextRectsLength);
    }

    public String getText() {
        return mText;
    }

    public Rect getRectForCharacter(int position) {
        return mTextRects[position];
    }
}
