/*
 * Reads one article record from an HKTFile and links it to pages the magazine has already loaded.
 * The record is read in fixed order: two strings, two int flags, a page count, then that many page
 * indexes. Each index is resolved through the magazine's getPage and the page is given a back-link
 * to this article, so every index must resolve to an existing page or setArticle throws. Group
 * membership comes later: the group's constructor calls setGroupArticle, which also records where
 * this article sits in the group.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTArticle {
	
	protected int mIndex;				// relative absolute index in magazine!

	protected HKTGroupArticle mGroupArticle = null;
	/**
	 * Position of this article inside its group's article array. It stays 0 until setGroupArticle
	 * finds this article in the group.
	 */
	protected int mGroupArticleIndex;

	protected String mName;
	protected String mDescription;
	protected boolean mStartLeft;
	protected boolean mPagesVertical;
	
	protected HKTPage[] mPages;
	
	//---------------------------------------------------------------------------
	//
	//	public methods and overrides
	//
	//---------------------------------------------------------------------------
	
	public HKTArticle(HKTFile pFile, HKTMagazine pMagazine, int pArticleIndex) {
		int i, lLen;
		int lIndex;
		
		mIndex = pArticleIndex;
		mGroupArticleIndex = 0;
		
		// These reads must follow the file layout exactly, because each read advances the shared
		// file position.
		mName = pFile.readExternalString();
		mDescription = pFile.readExternalString();
		// Only the stored value 1 gives true; any other int gives false.
		mStartLeft = pFile.readInt()==1;
		mPagesVertical = pFile.readInt()==1;
		
		lLen = pFile.readInt();
		mPages = new HKTPage[lLen];
		for (i=0; i<lLen; i++) {
			lIndex = pFile.readInt();
			mPages[i] = pMagazine.getPage(lIndex);
			mPages[i].setArticle(this);
		}
	}

	//---------------------------------------------------------------------------
	public void setGroupArticle(HKTGroupArticle pGroupArticle) {
		int i;

		mGroupArticle = pGroupArticle;
		i = 0;
		// The group's array is scanned by identity. If this article is not in it, the index keeps
		// its previous value.
		for (HKTArticle lArticle : mGroupArticle.getArticles()) {
			if (lArticle==this) {
				mGroupArticleIndex = i;
				break;
			}
			i++;
		}
	}
	
	//---------------------------------------------------------------------------
	public HKTGroupArticle getGroupArticle() {
		return mGroupArticle;
	}
	
	//---------------------------------------------------------------------------
	public int getArticleAbsoluteIndex() {
		return mIndex;
	}

	public int getArticleGroupArticleIndex() {
		return mGroupArticleIndex;
	}

	//---------------------------------------------------------------------------
	public String getName() {
		return mName;
	}

	//---------------------------------------------------------------------------
	public String getDescription() {
		return mDescription;
	}

	//---------------------------------------------------------------------------
	public boolean getStartLeft() {
		return mStartLeft;
	}

	//---------------------------------------------------------------------------
	public boolean getPagesVertical() {
		return mPagesVertical;
	}

	//---------------------------------------------------------------------------
	public HKTPage[] getPages() {
		// The internal array itself is returned, so changes a caller makes to it change this
		// article's pages.
		return mPages;
	}
	
}
