/*
 * Reads a slider of icon images with a paging mode, an orientation and a selected image. The
 * constructor reads the image count, one library index per image, the mode, the orientation and
 * the starting image. The orientation is present only from format version 2; older files default
 * to horizontal. loadData fills mImages slot by slot, and freeData releases each index and drops
 * the array, so getLibraryIcon only works between those calls.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTObjectSliderImages extends HKTObject
{
	public interface HKTObjectSliderImagesOrientation
	{
		public static final int HKTObjectSliderImageOrientationHorizontal = 1;
		public static final int HKTObjectSliderImageOrientationVertical = 2;
	}
	
	public interface HKTObjectSliderImagesMode
	{
		public static final int HKTObjectSliderImageModePaged = 1;
		public static final int HKTObjectSliderImageModeContinue = 2;
	}
	
	protected int mOrientation;
	protected int mMode;
	protected int mImagesCount;
	protected int[] mImagesIndex;
	protected HKTLibraryItemIcon[] mImages;
	protected int mCurrentImage;

	public HKTObjectSliderImages(HKTFile file, HKTLibrary library)
	{
		super(file, library);
		
		mType = HKTObjectType.HKTObjectTypeSliderImage;
		mImages = null;

		int n;
		
		mImagesCount = file.readInt();
		mImagesIndex = new int[mImagesCount];
		for(n=0; n<mImagesCount; n++)
		{
			mImagesIndex[n] = file.readInt();
		}
			
		mMode = file.readInt();
		
		mOrientation = HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal;
		// Depends on HKTMagazine.currentMagazine() already being set, which the magazine
		// constructor does before it builds any page.
		if(HKTMagazine.currentMagazine().getMagazineVersion()>=2)
			mOrientation = file.readInt();
	
		mCurrentImage = file.readInt();
	}

	public void loadData()
	{
		HKTLibraryItem libraryItem;
		
		mImages = new HKTLibraryItemIcon[mImagesCount];
		for(int n=0; n<mImagesCount; n++)
		{
			libraryItem = mLibrary.loadItem(mImagesIndex[n]);
			// A missing or non-icon item leaves its slot null, so callers must check each entry.
			if(libraryItem==null || libraryItem.getItemType()!=HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeIcon)
				continue;
			mImages[n] = (HKTLibraryItemIcon)libraryItem;
		}
	}
	
	public void freeData()
	{
		for(int n=0; n<mImagesCount; n++)
		{
			mLibrary.freeItem(mImagesIndex[n]);
			mImages[n] = null;
		}
		mImages = null;
	}
	
	public int getImagesCount()
	{
		return mImagesCount;
	}
	
	public void setCurrentImage(int image)
	{
		// Out-of-range values are ignored: with 3 images, 2 is accepted, while 3 or -1 leaves the
		// current image unchanged.
		if(image<0 || image>=mImagesCount)
			return;

		mCurrentImage = image;
	}

	public int getCurrentImage()
	{
		return mCurrentImage;
	}

	public HKTLibraryItemIcon getLibraryIcon(int index)
	{
		return mImages[index];
	}

	public int getMode()
	{
		return mMode;
	}

	public int getOrientation()
	{
		return mOrientation;
	}

}
