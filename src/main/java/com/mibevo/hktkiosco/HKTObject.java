/*
 * Base for the positioned items placed on a page. The constructor reads the common header from the
 * file cursor in a fixed order. Each subclass reads its own fields right after calling it and sets
 * mType. Library data is fetched separately by loadData and released by freeData, so those two
 * calls are meant to be paired.
 */
package com.mibevo.hktkiosco;

import com.mibevo.hktgeneral.HKTFile;

public abstract class HKTObject
{
	public interface HKTObjectType
	{
		public static final int HKTObjectTypeButton = 1;
		public static final int HKTObjectTypeImage = 2;
		public static final int HKTObjectTypeVideo = 3;
		public static final int HKTObjectTypePDFPage = 4;
		public static final int HKTObjectTypeSliderImage = 5;
	}
	
	/**
	 * Stays 0 until a subclass constructor assigns one of the HKTObjectType values.
	 */
	protected int mType;
	protected HKTLibrary mLibrary;
	protected String mObjectID;
	protected int mPosX;
	protected int mPosY;
	protected int mWidth;
	protected int mHeight;
	protected boolean mEnable;
	protected boolean mVisible;

	public HKTObject(HKTFile file, HKTLibrary library)
	{
		mLibrary = library;
		
		mObjectID = file.readExternalString();
		mPosX = file.readInt();
		mPosY = file.readInt();
		mWidth = file.readInt();
		mHeight = file.readInt();
		// Both are stored as ints, and only 1 means true.
		mEnable = file.readInt()==1;
		mVisible = file.readInt()==1;
	}
	
	public HKTLibrary getLibrary()
	{
		return mLibrary;
	}

	public int getObjectType()
	{
		return mType;
	}
	
	public String getObjectID()
	{
		return mObjectID;
	}
	
	public int getPosX()
	{
		return mPosX;
	}
	
	public int getPosY()
	{
		return mPosY;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	
	public boolean getEnable()
	{
		return mEnable;
	}
	
	public void setVisible(boolean visible)
	{
		mVisible = visible;
	}
	
	public boolean getVisible()
	{
		return mVisible;
	}
	
	public void toggleVisible()
	{
		mVisible = !mVisible;
	}

	public abstract void loadData();
	public abstract void freeData();
}
