/*
 * Lazily loads and caches items from a library block inside an HKTFile. At mLibraryIndex the file
 * holds an int count, then count ints, each the absolute offset of an item. Each item starts with
 * an int type, followed by data that the matching subclass constructor reads. loadItem reads an
 * item on first request and caches it, while later requests only raise its load count. freeItem
 * lowers the count and drops the cache entry at zero, so loads and frees must be paired. The file
 * position is shared, so every read seeks first.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTLibrary {
	
	private HKTFile mFile;
	private HKTLibraryItem[] mItems;
	private int mLibraryIndex;
	
	//---------------------------------------------------------------------------
	//
	//	public methods and overrides
	//
	//---------------------------------------------------------------------------
	
	public HKTLibrary(HKTFile pFile, int pLibraryIndex) {
		int i, lLen;
		
		mFile = pFile;
		mLibraryIndex = pLibraryIndex;
		
		// Positions the file at the item count before reading it.
		mFile.seekPos(mLibraryIndex);
		
		lLen = mFile.readInt();
		mItems = new HKTLibraryItem[lLen];
		for (i=0; i<lLen; i++) {
			// A null slot means the item is not loaded.
			mItems[i] = null;
		}
	}
	
	//---------------------------------------------------------------------------
	
	public HKTLibraryItem loadItem(int pIndex) {
		HKTLibraryItem lRet;
		int lType, lPos;
		
		if (pIndex>=0 && pIndex<mItems.length) {
			lRet = mItems[pIndex];
			if (lRet==null) {
				// item offset table follows the count
				mFile.seekPos(mLibraryIndex+(pIndex+1)*4);
								
				lPos = mFile.readInt();

				mFile.seekPos(lPos);
				
				lType = mFile.readInt();
				
				// An unknown type leaves lRet null. The null is cached, so the next call reads the
				// file again.
				if (lType==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeImage) {
					lRet = new HKTLibraryItemImage(mFile);
				} else if (lType==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeSound)  {
					lRet = new HKTLibraryItemSound(mFile);
				} else if (lType==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeVideo)  {
					lRet = new HKTLibraryItemVideo(mFile);
				} else if (lType==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypePDFPage)  {
					lRet = new HKTLibraryItemPDFPage(mFile);
				}  else if (lType==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeIcon)  {
					lRet = new HKTLibraryItemIcon(mFile);
				}
				mItems[pIndex] = lRet;
			} else {
				// A cached item is reused and only its load count rises.
				lRet.loadIncrease();
			}
		} else {
			// An out-of-range index returns null instead of throwing.
			lRet = null;
		}
		return lRet;
	}

	//---------------------------------------------------------------------------
	
	public void freeItem(int pIndex) {
		HKTLibraryItem lItem;
		
		if (pIndex>=0 && pIndex<mItems.length) {
			lItem = mItems[pIndex];
			if (lItem!=null) {
				// decrease check
				lItem.loadDecrease();
				// Clearing the slot at zero makes the next loadItem read the item from the file
				// again.
				if (lItem.loadCount()==0) {
					mItems[pIndex] = null;
				}
			}
		}
	}
	
	public int getLibraryIndex() {
		return mLibraryIndex;
	}

}
