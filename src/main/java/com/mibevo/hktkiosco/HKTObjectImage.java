/*
 * Shows one library item as an image on a page. The constructor reads a single library index after
 * the common header. loadData fills either mLibraryImage or mLibraryIcon, depending on the item's
 * type, and freeData releases the item and clears both.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTObjectImage extends HKTObject
{
	protected int mLibraryIndex;
	protected HKTLibraryItemImage mLibraryImage;
	protected HKTLibraryItemIcon mLibraryIcon;

	public HKTObjectImage(HKTFile file, HKTLibrary library)
	{
		super(file, library);
		
		mType = HKTObjectType.HKTObjectTypeImage;
		mLibraryImage = null;
		mLibraryIcon = null;
		mLibraryIndex = file.readInt();
	}

	public void loadData()
	{
		HKTLibraryItem libraryItem;
		
		libraryItem = mLibrary.loadItem(mLibraryIndex);
		// An item of any other type leaves both fields null.
		if(libraryItem!=null && libraryItem.getItemType()==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeImage)
			mLibraryImage = (HKTLibraryItemImage) libraryItem;
		else if(libraryItem!=null && libraryItem.getItemType()==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeIcon)
			mLibraryIcon = (HKTLibraryItemIcon) libraryItem;
	}
	
	public void freeData()
	{
		mLibrary.freeItem(mLibraryIndex);
		mLibraryImage = null;
		mLibraryIcon = null;
	}
	
	public HKTLibraryItemImage getLibraryImage()
	{
		return mLibraryImage;
	}
	
	public HKTLibraryItemIcon getLibraryIcon()
	{
		return mLibraryIcon;
	}
	
}
