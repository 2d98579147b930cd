/*
 * Reads a page button and the action it performs when triggered. After the common header come an
 * icon library index and an event code. The event code decides whether a target string, a target
 * library index or nothing follows, so adding an event means choosing which of those it reads.
 * loadData resolves the icon and any target item through the library, and freeData releases both.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public class HKTObjectButton extends HKTObject
{
	public interface HKTObjectButtonEvent
	{
		public static final int HKTObjectButtonEventGotoPage = 1; // GotoPage
		public static final int HKTObjectButtonEventGotoWebPage = 2; // GotoWebPage
		public static final int HKTObjectButtonEventOpenVideo = 3; // OpenVideo
		public static final int HKTObjectButtonEventOpenIcon = 4; // OpenIcon
		public static final int HKTObjectButtonEventPlaySound = 5; // PlaySound
		public static final int HKTObjectButtonEventToggleVisible = 6; // Toggle visible
		public static final int HKTObjectButtonEventSliderImageChangePage = 7; // Slider image change page
		public static final int HKTObjectButtonEventGroupButtonShow = 8; // Group button show
	}
	
	protected int mIconIndex;
	protected HKTLibraryItemIcon mIcon;
	/**
	 * One of the HKTObjectButtonEvent codes; a code outside both groups below reads no target at
	 * all.
	 */
	protected int mEvent;
	protected int mEventTargetLibraryItemIndex;
	protected String mEventTargetString;
	protected HKTLibraryItem mEventTargetLibraryItem;

	public HKTObjectButton(HKTFile file, HKTLibrary library)
	{
		super(file, library);
		
		mType = HKTObjectType.HKTObjectTypeButton;
		mEventTargetString = "";
		// -1 marks a button with no library target, and loadData relies on it to skip loading. It
		// stays -1 for events that read a target string.
		mEventTargetLibraryItemIndex = -1;
	
		mIconIndex = file.readInt();
		mEvent = file.readInt();

		if( mEvent==HKTObjectButtonEvent.HKTObjectButtonEventGotoPage
				|| mEvent==HKTObjectButtonEvent.HKTObjectButtonEventGotoWebPage
				|| mEvent==HKTObjectButtonEvent.HKTObjectButtonEventToggleVisible
				|| mEvent==HKTObjectButtonEvent.HKTObjectButtonEventSliderImageChangePage
				|| mEvent==HKTObjectButtonEvent.HKTObjectButtonEventGroupButtonShow )
		{
			mEventTargetString = file.readExternalString();
		}
		else if( mEvent==HKTObjectButtonEvent.HKTObjectButtonEventOpenIcon
				|| mEvent==HKTObjectButtonEvent.HKTObjectButtonEventOpenVideo
				|| mEvent==HKTObjectButtonEvent.HKTObjectButtonEventPlaySound )
		{
			mEventTargetLibraryItemIndex = file.readInt();
		}
	}
	
	public void loadData()
	{
		HKTLibraryItem libraryItem;
		
		libraryItem = mLibrary.loadItem(mIconIndex);
	    // The icon is kept only when the item really is an icon; otherwise mIcon keeps its
	    // previous value, which is null on the first load.
	    if(libraryItem!=null  && libraryItem.getItemType()==HKTLibraryItem.HKTLibraryItemType.HKTLibraryItemTypeIcon)
	        mIcon = (HKTLibraryItemIcon)libraryItem;
	
		if(mEventTargetLibraryItemIndex!=-1)
		{
			// The target item is stored whatever its type.
			mEventTargetLibraryItem = mLibrary.loadItem(mEventTargetLibraryItemIndex);
		}
	}
	
	public void freeData()
	{
		mLibrary.freeItem(mIconIndex);
		mIcon = null;
	
		mLibrary.freeItem(mEventTargetLibraryItemIndex);
		mEventTargetLibraryItem = null;
	}
	
	public HKTLibraryItemIcon getIcon()
	{
		return mIcon;
	}

	public int getEvent()
	{
		return mEvent;
	}

	public int getEventTargetLibraryItemIndex()
	{
		return mEventTargetLibraryItemIndex;
	}

	public HKTLibraryItem getEventTargetLibraryItem()
	{
		return mEventTargetLibraryItem;
	}

	public String getEventTargetString()
	{
		return mEventTargetString;
	}

}
