/*
 * Reads one group record from an HKTFile: a name, an orientation flag, then a count and that many
 * article indexes. Each index is resolved through the magazine's getArticle, so the articles must
 * already be built. Each article is then handed this group, which lets it find its own position.
 * Page counts are summed while the articles are linked, and getTotalPages returns that total.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTGroupArticle {
	
	protected int mGroupArticleIndex;					// relative absolute index in magazine!
	
	protected String mName;
	protected boolean mArticlesHorizontal;
	protected int mTotalPages;
	
	protected HKTArticle[] mArticles;
	
	//---------------------------------------------------------------------------
	//
	//	public methods and overrides
	//
	//---------------------------------------------------------------------------
	
	public HKTGroupArticle(HKTFile pFile, HKTMagazine pMagazine, int pGroupArticleIndex) {
		int i, lLen;
		int lIndex;
		
		mGroupArticleIndex = pGroupArticleIndex;
		mName = pFile.readExternalString();
		mArticlesHorizontal = true;
		// The flag exists in the file only from magazine version 4 on. Older files keep the
		// horizontal default and the read position does not move. The version comes from
		// HKTMagazine.currentMagazine(), not from pMagazine.
		if (HKTMagazine.currentMagazine().getMagazineVersion()>=4) {
			mArticlesHorizontal = pFile.readInt()==1;
		}

		lLen = pFile.readInt();
		mTotalPages = 0;
		mArticles = new HKTArticle[lLen];
		for (i=0; i<lLen; i++) {
			lIndex = pFile.readInt();
			mArticles[i] = pMagazine.getArticle(lIndex);
			mArticles[i].setGroupArticle(this);
			// For example, articles with 2, 4 and 1 pages give mTotalPages = 7.
			mTotalPages += mArticles[i].getPages().length;
		}
	}

	public int getGroupArticleIndex() {
		return mGroupArticleIndex;
	}

	public String getName() {
		return mName;
	}
	
	//---------------------------------------------------------------------------
	public boolean getArticlesHorizontal() {
		return mArticlesHorizontal;
	}
	
	//---------------------------------------------------------------------------
	public HKTArticle[] getArticles() {
		return mArticles;
	}

	//---------------------------------------------------------------------------
	public int getTotalPages() {
		return mTotalPages;
	}

}
