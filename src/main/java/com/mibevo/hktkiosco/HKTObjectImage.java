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
		// item type 1: image, 5: icon
		if(libraryItem!=null && libraryItem.getItemType()==1)
			mLibraryImage = (HKTLibraryItemImage) libraryItem;
		else if(libraryItem!=null && libraryItem.getItemType()==5)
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
