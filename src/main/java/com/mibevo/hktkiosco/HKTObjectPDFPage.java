/*
 * Places one PDF page from the library on a page, loading it through the library like the other
 * objects. getText reads a PDF page item's text straight from the open magazine's file, without
 * loading the item, by walking past its stored tile layout.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTObjectPDFPage extends HKTObject
{
	protected int mLibraryPDFPageIndex;
	protected HKTLibraryItemPDFPage mLibraryPDFPage;

	public HKTObjectPDFPage(HKTFile file, HKTLibrary library)
	{
		super(file, library);
		
		mType = HKTObjectType.HKTObjectTypePDFPage;
		mLibraryPDFPage = null;
		mLibraryPDFPageIndex = file.readInt();
	}

	public void loadData()
	{
		HKTLibraryItem libraryItem;
		
		libraryItem = mLibrary.loadItem(mLibraryPDFPageIndex);
		if(libraryItem!=null && libraryItem.getItemType()==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypePDFPage)
			mLibraryPDFPage = (HKTLibraryItemPDFPage) libraryItem;
	}
	
	public void freeData()
	{
		mLibrary.freeItem(mLibraryPDFPageIndex);
		mLibraryPDFPage = null;
	}
	
	public int getLibraryImageIndex()
	{
		return mLibraryPDFPageIndex;
	}

	public HKTLibraryItemPDFPage getLibraryImage()
	{
		return mLibraryPDFPage;
	}
	
	public static String getText(int itemIndex)
	{
		HKTMagazine magazine = HKTMagazine.currentMagazine();
		HKTLibrary library = magazine.getLibrary();
		HKTFile file = magazine.getFile();
		
		// The first 4 bytes after the library index are skipped and each item has a 4-byte
		// position entry, so item 2's position is read at libraryIndex + 12.
		file.seekPos(library.getLibraryIndex()+(itemIndex+1)*4);
		int itemPos = file.readInt();
		file.seekPos(itemPos);
		
		int itemType = file.readInt();
		if(itemType==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypePDFPage)
		{
			file.readExternalString();
			int iPDFPageSizes = file.readInt();
			
			// skip the image tiles of every size to reach the page text
			for(int m=0;m<iPDFPageSizes;m++)
			{
				// Each size stores a column and row count, then one entry per tile: two ints and a
				// length-prefixed block whose data is jumped over.
				int iCols = file.readInt();
				int iRows = file.readInt();
				
				for(int r=0;r<iRows;r++)
				{
					for(int c=0;c<iCols;c++)
					{
						file.readInt();
						file.readInt();
						int iLen = file.readInt();
						int iPos = file.getPos();
						
						file.seekPos(iPos + iLen);
					}
				}
			}
			
			return file.readExternalString();
		}

		// Non-PDF-page items give an empty string. In both cases the shared file cursor is left
		// where reading stopped and is not restored.
		return "";
	}

}
