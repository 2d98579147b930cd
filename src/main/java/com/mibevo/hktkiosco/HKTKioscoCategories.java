/*
 * One node of the kiosk's category tree: an id, a parent link, an image file name, a display name,
 * and ordered lists of child categories and magazines. HKTKiosco builds the tree while parsing,
 * adding children and magazines in JSON order. The getters hand back the live lists, so the kiosk
 * and its callers share the same collections.
 */
package com.mibevo.hktkiosco;

import java.util.ArrayList;

public class HKTKioscoCategories {
	
	private int mCategoryId;
	/**
	 * Null only for the root, which is built with id -1 and null image and name.
	 */
	private HKTKioscoCategories mParent;
	private String mImageFilename;
	private String mName;
	private ArrayList<HKTKioscoCategories> mCategories;
	private ArrayList<HKTKioscoMagazines> mMagazines;

	//---------------------------------------------------------------------------

	public HKTKioscoCategories(int pCategoryId, HKTKioscoCategories pParent, String pImageFilename, String pName) {
		mCategoryId = pCategoryId;
		mParent = pParent;
		mImageFilename = pImageFilename;
		mName = pName;
		mCategories = new ArrayList<HKTKioscoCategories>();
		mMagazines = new ArrayList<HKTKioscoMagazines>();
	}
	
	/**
	 * No duplicate check is made, so adding the same category twice lists it twice.
	 */
	public void addCategory(HKTKioscoCategories pCategory) {
		mCategories.add(pCategory);
	}

	/**
	 * No duplicate check is made. A magazine whose JSON names the same category twice is listed
	 * twice here.
	 */
	public void addMagazine(HKTKioscoMagazines pMagazine) {
		mMagazines.add(pMagazine);
	}
	
	//---------------------------------------------------------------------------

	public int getCategoryId() {
		return mCategoryId;
	}

	public HKTKioscoCategories getParent() {
		return mParent;
	}

	public String getImageFilename() {
		return mImageFilename;
	}

	public String getName() {
		return mName;
	}

	public ArrayList<HKTKioscoCategories> getCategories() {
		return mCategories;
	}
	
	public ArrayList<HKTKioscoMagazines> getMagazines() {
		return mMagazines;
	}

}
