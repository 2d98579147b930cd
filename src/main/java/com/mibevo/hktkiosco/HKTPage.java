/*
 * Reads one page record from the magazine file and holds its size, its zoom limit and its embedded
 * objects. The constructor reads fields in a fixed order: the ID, width, height, max zoom, then a
 * count followed by that many typed object records. Each object record is read by the matching
 * object subclass. loadObjects and freeObjects forward to every object's loadData and freeData.
 * setArticle and setPagePreview are called after construction to link the page to its article and
 * to its preview bytes in the same file.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTPage {

	protected HKTFile mFile;
	protected String mPageID;
	protected int mIndex;
	protected int mArticleIndex;
	protected HKTArticle mArticle;
	protected int mPreviewPageLocation, mPreviewPageLength;
	protected int mWidth, mHeight;
	protected float mMaxZoom;
	protected HKTObject mObjects[];
	
	
	public HKTPage(HKTFile file, HKTLibrary library, int pageIndex) {
		mFile = file;
		mArticle = null;
		mIndex = pageIndex;
		mArticleIndex = 0;
		mPreviewPageLocation = 0;
		mPreviewPageLength = 0;
 
		// The read order must match the file layout exactly, since every read advances the shared
		// stream position.
		mPageID = file.readExternalString();
		mWidth = file.readInt();
		mHeight = file.readInt();
		mMaxZoom = file.readFloat();
		
		int count = file.readInt();
		mObjects = new HKTObject[count];
		for (int k=0; k<count; k++) {
			// Each record starts with a type code, and the chosen subclass constructor consumes
			// the rest of the record from the current position.
			int t = file.readInt();
			HKTObject o = null;
			
			if (t == HKTObject.HKTObjectType.HKTObjectTypeButton)
				o = new HKTObjectButton(file, library);
            else if (t == HKTObject.HKTObjectType.HKTObjectTypeImage)
                o = new HKTObjectImage(file, library);
            else if (t == HKTObject.HKTObjectType.HKTObjectTypeVideo)
                o = new HKTObjectVideo(file, library);
            else if (t == HKTObject.HKTObjectType.HKTObjectTypePDFPage)
                o = new HKTObjectPDFPage(file, library);
            else if (t == HKTObject.HKTObjectType.HKTObjectTypeSliderImage)
                o = new HKTObjectSliderImages(file, library);
			
			mObjects[k] = o;
		}
	}
	
	public void loadObjects() {
		for (HKTObject o : mObjects)
			o.loadData();
	}
	
	public void freeObjects() {
		for (HKTObject o : mObjects)
			o.freeData();
	}
	
	public void setArticle(HKTArticle article) {
		mArticle = article;
		// The index is the page's position in the article's page list. For example, if this is the
		// third page, mArticleIndex is 2. If the page is not in the list, the previous value
		// (initially 0) is kept.
		int k=0;
		for (HKTPage p : mArticle.getPages()) {
			if (p == this) {
				mArticleIndex = k;
				break;
			}
			k +=1;
		}
	}
	
	public HKTArticle getArticle() {
		return mArticle;
	}

	public int getPageAbsoluteIndex() {
		return mIndex;
	}

	public int getPageArticleIndex() {
		return mArticleIndex;
	}
	
	public String getPageID() {
		return mPageID;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public float getMaxZoom() {
		return mMaxZoom;
	}
	
	public HKTObject[] getObjects() {
		return mObjects;
	}
	
	/**
	 * Location and length address a byte range inside mFile. Both stay 0 until this is called.
	 */
	public void setPagePreview(int loc, int len) {
		mPreviewPageLocation = loc;
		mPreviewPageLength = len;
	}
	
	public byte[] getPagePreviewData() {
		return mFile.getSubDataFile(mPreviewPageLocation, mPreviewPageLength);
	}

}
