/*
 * Holds one magazine entry from the catalogue JSON: identity, cover image, texts, release date,
 * version, checksum and size of the main file and of the preview, and a store product id.
 * Everything is fixed at construction except the sample page list, which HKTKiosco fills
 * afterwards through addSamplePageFilename. Image and sample page names are relative to the
 * magazine's own storage directory, so HKTKiosco can check them on disk and queue downloads.
 * hashCode comes from the unique id alone, so lookups by hash code still match after the catalogue
 * is rebuilt.
 */
package com.mibevo.hktkiosco;

import java.util.ArrayList;
import java.util.Date;

public class HKTKioscoMagazines {

	private String mUniqueId;
	private String mImageFilename;
	private String mName;
	private String mDescription;
	private String mReleaseDateStr;
	/**
	 * Null when the raw release date did not parse. mReleaseDateStr holds the display text either
	 * way.
	 */
	private Date mReleaseDate;
	
	private int mFileVersion;
	private String mFile;
	private String mFileMD5;
	private int mFileSize;

	private int mPreviewVersion;
	private String mPreview;
	private String mPreviewMD5;
	private int mPreviewSize;
	
	/**
	 * Read from the googleplay key. It may be an empty string.
	 */
	private String mGoogleIAP;

	/**
	 * Filled after construction in JSON order. Each name is a file relative to this magazine's
	 * storage directory.
	 */
	private ArrayList<String> mSamplePagesFilenames;
	
	//---------------------------------------------------------------------------

	public HKTKioscoMagazines(
			String pUniqueId, String pImageFilename, String pName,
			String pDescription,
			String pReleaseDateStr,
			Date pReleaseDate,
			int pFileVersion, String pFile, String pFileMD5, int pFileSize,
			int pPreviewVersion, String pPreview, String pPreviewMD5, int pPreviewSize,
			String pGoogleIAP) {
		mUniqueId = pUniqueId;
		mImageFilename = pImageFilename;
		mName = pName;
		mDescription = pDescription;
		
		mReleaseDateStr = pReleaseDateStr;
		mReleaseDate = pReleaseDate;
		
		mFileVersion = pFileVersion;
		mFile = pFile;
		mFileMD5 = pFileMD5;
		mFileSize = pFileSize;
		
		mPreviewVersion = pPreviewVersion;
		mPreview = pPreview;
		mPreviewMD5 = pPreviewMD5;
		mPreviewSize = pPreviewSize;

		mGoogleIAP = pGoogleIAP;
		
		mSamplePagesFilenames = new ArrayList<String>();
	}
	
	public void addSamplePageFilename(String pSamplePage) {
		// No checks are made, so empty names are stored too. The file check skips them later.
		mSamplePagesFilenames.add(pSamplePage);
	}
	
	//---------------------------------------------------------------------------
	
	public String getUniqueId() {
		return mUniqueId;
	}
	
	public String getImageFilename() {
		return mImageFilename;
	}
	
	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public String getReleaseDateStr() {
		return mReleaseDateStr;
	}
	
	public Date getReleaseDate() {
		return mReleaseDate;
	}
	
	public int getFileVersion() {
		return mFileVersion;
	}
	
	public String getFile() {
		return mFile;
	}

	public String getFileMD5() {
		return mFileMD5;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public int getPreviewVersion() {
		return mPreviewVersion;
	}
	
	public String getPreview() {
		return mPreview;
	}

	public String getPreviewMD5() {
		return mPreviewMD5;
	}

	public int getPreviewSize() {
		return mPreviewSize;
	}

	public String getGoogleIAP() {
		return mGoogleIAP;
	}
	
	public ArrayList<String> getSamplePagesFilenames() {
		return mSamplePagesFilenames;
	}

	// downloads are matched by hash code, which must outlive a catalogue reload
	@Override
	public int hashCode() {
		// Uses String.hashCode of the id, so a rebuilt object with the same id gives the same
		// value. A null id throws here.
		return mUniqueId.hashCode();
	}
}
