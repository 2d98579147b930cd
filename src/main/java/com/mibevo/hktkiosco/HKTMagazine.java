/*
 * Parses a magazine file into an in-memory model and holds the one magazine currently open. The
 * constructor walks the file through a single HKTFile cursor in a fixed order. It reads the header
 * fields and flags, then locates and skips three media ranges, then decodes the embedded images at
 * once. Last come five absolute offsets to index tables, from which the library, pages, page
 * previews, articles and group articles are built. After parsing, getFile hands out the same file
 * object, and other readers move its cursor. Bookmarks are kept as pages in memory and mirrored to
 * SharedPreferences under a key built from the magazine ID.
 */
package com.mibevo.hktkiosco;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTFile;

import java.io.File;
import java.util.ArrayList;

public class HKTMagazine
{
	/**
	 * Set as the first step of construction, so objects built while the file is still being parsed
	 * can already reach this magazine through currentMagazine(). It stays set until
	 * clearCurrentMagazine is called or another magazine is constructed.
	 */
	private static HKTMagazine mCurrentMagazine = null;
	
	public static HKTMagazine currentMagazine()
	{
		return mCurrentMagazine;
	}
	
	public static void clearCurrentMagazine()
	{
		mCurrentMagazine = null;
	}
	
	/**
	 * One SharedPreferences file is shared by all magazines; each magazine keeps its own key
	 * inside it.
	 */
	private static final String PREFS_NAME = "BookmarkPrefsFile";
	private HKTFile mFile;

	private HKTPage mCurrentPage;
	private String mID;
	/**
	 * Format version, read first from the file. Some later fields depend on it: version 3 adds the
	 * home page ID and version 5 an extra int. Slider objects also consult it while pages are
	 * being built.
	 */
	private int mMagazineVersion;
	private String mName;
	private String mDescription;
	private String mReleaseDate;
	private boolean mAllowRotation;
	private boolean mShowIndexBar;
	private boolean mShowTopBar;
	private boolean mShowTableOfContents;
	private boolean mShowSearch;
	private boolean mShowBookmark;
	private boolean mShowHome;
	/**
	 * Page ID of the home page, or null for files before version 3; getHomePage resolves it only
	 * when asked.
	 */
	private String mHomePage;
	
	private int mBackgroundColor;
	/**
	 * Each media range is an absolute byte offset into mFile plus a length; the bytes are only
	 * located here, never read.
	 */
	private int mVideoIntroDataRangeLocation;
	private int mVideoIntroDataRangeLength;
	private int mBackgroundMusicDataRangeLocation;
	private int mBackgroundMusicDataRangeLength;
	private int mPageSoundDataRangeLocation;
	private int mPageSoundDataRangeLength;
	private Bitmap mBackgroundImage;
	private Bitmap mAboutImage;
	private Bitmap mLogoImage;
	private String mLogoLink;
    private int mExportPagePreviewIndex;
    private int mExportLibraryIndex;
    private int mExportGroupArticlesIndex;
    private int mExportArticlesIndex;
    private int mExportPagesIndex;
	private HKTLibrary mLibrary;
	private HKTPage[] mPages;
	private HKTArticle[] mArticles;
    private HKTGroupArticle[] mGroupArticles;
	private HKTGroupArticle mRootGroupArticle;
    private ArrayList<HKTPage> mBookmarks;

	public HKTMagazine(Context context, HKTFile file)
	{
		// Must come before pages are built, because HKTObjectSliderImages reads the format version
		// through currentMagazine() in its constructor.
		mCurrentMagazine = this;
		mFile = file;
		mCurrentPage = null;

        Point screenSize = HKTApplication.getScreenSize();

		mMagazineVersion = mFile.readInt();

		mID = mFile.readExternalString();
		mName = mFile.readExternalString();
		mDescription = mFile.readExternalString();
		mReleaseDate = mFile.readExternalString();
		
		if(mMagazineVersion>=5)
		{
			// Version 5 and later store an extra int here; it is read only to keep the cursor
			// aligned, and its value is discarded.
			mFile.readInt();
		}
		
		// Flags are stored as ints; only 1 means true, and any other value is false.
		mAllowRotation = mFile.readInt()==1;
		mShowIndexBar = mFile.readInt()==1;
		mShowTopBar = mFile.readInt()==1;
		mShowTableOfContents = mFile.readInt()==1;
		mShowSearch = mFile.readInt()==1;
		mShowBookmark = mFile.readInt()==1;
		mShowHome = mFile.readInt()==1;
		
		mHomePage = null;
		if(mMagazineVersion>=3)
		{
			mHomePage = mFile.readExternalString();
		}
		
		// The colour takes four chars and the fourth is skipped, so Color.rgb always yields a
		// fully opaque background colour.
		char chRed = mFile.readChar();
		char chGreen = mFile.readChar();
		char chBlue = mFile.readChar();
		mFile.readChar();
		
		mBackgroundColor = Color.rgb(chRed,chGreen,chBlue);

		// Each media block is a length prefix followed by the data. The data start is recorded and
		// the cursor jumps past it: a length of 5000 with the cursor at 200 after readInt gives
		// location 200, and the next read happens at 5200.
		int iDataLength = mFile.readInt();
		mVideoIntroDataRangeLocation = mFile.getPos();
		mVideoIntroDataRangeLength = iDataLength;
		mFile.seekPos(mVideoIntroDataRangeLocation + mVideoIntroDataRangeLength);
		
		iDataLength = mFile.readInt();
		mBackgroundMusicDataRangeLocation = mFile.getPos();
		mBackgroundMusicDataRangeLength = iDataLength;
		mFile.seekPos(mBackgroundMusicDataRangeLocation + mBackgroundMusicDataRangeLength);
		
		iDataLength = mFile.readInt();
		mPageSoundDataRangeLocation = mFile.getPos();
		mPageSoundDataRangeLength = iDataLength;
		mFile.seekPos(mPageSoundDataRangeLocation + mPageSoundDataRangeLength);
		
		
		
		// Images are length-prefixed too, but they are decoded immediately and downsampled toward
		// the screen size. A zero length means no image, and the field stays null.
		iDataLength = mFile.readInt();
		if(iDataLength==0)
			mBackgroundImage = null;
		else
		{
			byte[] imageData = mFile.read(iDataLength);
			mBackgroundImage = HKTBitmap.decodeSampledBitmapFromByteArray(imageData, 0, iDataLength, screenSize.x, screenSize.y);
		}

		iDataLength = mFile.readInt();
		if(iDataLength==0)
			mAboutImage = null;
		else
		{
			byte[] imageData = mFile.read(iDataLength);
			mAboutImage = HKTBitmap.decodeSampledBitmapFromByteArray(imageData, 0, iDataLength, screenSize.x, screenSize.y);
		}

		iDataLength = mFile.readInt();
		if(iDataLength==0)
			mLogoImage = null;
		else
		{
			byte[] imageData = mFile.read(iDataLength);
			// The logo is decoded to a square target of 6% of the screen height; for example, a
			// height of 1920 gives 115 (115.2 truncated).
			int logoDimension = (int) (screenSize.y * 0.06f);
			mLogoImage = HKTBitmap.decodeSampledBitmapFromByteArray(imageData, 0, iDataLength, logoDimension, logoDimension);
		}

		mLogoLink = mFile.readExternalString();
		
		// Read now, but resolved only after the group articles exist at the end of the
		// constructor.
		int rootGroupArticleIndex = mFile.readInt();

		// Five absolute offsets, one per index table. Each table starts with a count followed by
		// that many absolute offsets to its entries.
		mExportPagePreviewIndex = mFile.readInt();
        mExportLibraryIndex = mFile.readInt();
        mExportGroupArticlesIndex = mFile.readInt();
        mExportArticlesIndex = mFile.readInt();
        mExportPagesIndex = mFile.readInt();
		
		// The library must exist before the pages, since every page is built with it.
		mLibrary = new HKTLibrary(mFile,mExportLibraryIndex);

		int iCount;
		int iIndex;
		int iTmp;
		int iLen;
		int iLoc;
		
		mFile.seekPos(mExportPagesIndex);
		iCount = mFile.readInt();
		mPages = new HKTPage[iCount];

		// Each pass reads one entry offset and remembers where the next offset lies. It then seeks
		// to the entry to build it and seeks back, so HKTPage receives the shared cursor
		// positioned at its own data.
		for(iIndex=0;iIndex<iCount;iIndex++)
		{
			iLoc = mFile.readInt();
			iTmp = mFile.getPos();
			mFile.seekPos(iLoc);
			mPages[iIndex] = new HKTPage(mFile,mLibrary, iIndex);
			mFile.seekPos(iTmp);
		}

		mFile.seekPos(mExportPagePreviewIndex);
		iCount = mFile.readInt();

		// Preview entries are matched to pages by position, so this table's count must not exceed
		// the page count. Each entry is a length prefix, and only the data start and length are
		// passed on.
		for(iIndex=0;iIndex<iCount;iIndex++)
		{
			iLoc = mFile.readInt();
			iTmp = mFile.getPos();
			mFile.seekPos(iLoc);
			iLen = mFile.readInt();
			iLoc = mFile.getPos();
			mPages[iIndex].setPagePreview(iLoc, iLen);
			mFile.seekPos(iTmp);
		}

		mFile.seekPos(mExportArticlesIndex);
		iCount = mFile.readInt();
		mArticles = new HKTArticle[iCount];
		
		// Articles and group articles are built after the pages, and each receives this magazine
		// along with its index.
		for(iIndex=0;iIndex<iCount;iIndex++)
		{
			iLoc = mFile.readInt();
			iTmp = mFile.getPos();
			mFile.seekPos(iLoc);
			mArticles[iIndex] = new HKTArticle(mFile, this ,iIndex);
			mFile.seekPos(iTmp);
		}

		mFile.seekPos(mExportGroupArticlesIndex);
		iCount = mFile.readInt();
		mGroupArticles = new HKTGroupArticle[iCount];
		
		for(iIndex=0;iIndex<iCount;iIndex++)
		{
			iLoc = mFile.readInt();
			iTmp = mFile.getPos();
			mFile.seekPos(iLoc);
			mGroupArticles[iIndex] = new HKTGroupArticle(mFile, this, iIndex);
			mFile.seekPos(iTmp);
		}

		// rootGroupArticleIndex must be a valid index into the group article table read above.
		mRootGroupArticle = mGroupArticles[rootGroupArticleIndex];

        mBookmarks = new ArrayList<HKTPage>();
        // Bookmarks are restored only after every group article, article and page exists, because
        // they are stored as index triples resolved through those arrays.
        loadBookmarks(context);

        // Muting always starts off for a newly opened magazine; it is never persisted.
        mMuteSounds = false;
	}

	public void setCurrentPage(HKTPage page)
	{
		mCurrentPage = page;
	}
	
	public HKTPage getCurrentPage()
	{
		return mCurrentPage;
	}

	public HKTFile getFile()
	{
		return mFile;
	}

	public int getMagazineVersion()
	{
		return mMagazineVersion;
	}
	
	public String getMagazineID()
	{
		return mID;
	}
	
	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}
	
	public String getReleaseDate()
	{
		return mReleaseDate;
	}

	public boolean getAllowRotation()
	{
		return mAllowRotation;
	}
	
	public boolean getShowIndexBar()
	{
		return mShowIndexBar;
	}

	public boolean getShowTopBar()
	{
		return mShowTopBar;
	}


	public boolean getShowTableOfContents()
	{
		return mShowTableOfContents;
	}
	
	public boolean getShowSearch()
	{
		return mShowSearch;
	}
	
	public boolean getShowBookmark()
	{
		return mShowBookmark;
	}
	
	public boolean getShowHome()
	{
		return mShowHome;
	}
	
	/**
	 * With no home page ID, the first page of the root group article's first article is used, so
	 * that group must hold at least one article with at least one page. An ID that matches no page
	 * is cleared, and the method calls itself once to take that same fallback.
	 */
	public HKTPage getHomePage()
	{
		HKTPage page;
		
		if(mHomePage==null || mHomePage.length()==0)
		{
			HKTArticle article = mRootGroupArticle.getArticles()[0];
			page = article.getPages()[0];
		}
		else
		{
			page = getPageFromID(mHomePage);
			if(page==null)
			{
				mHomePage = null;
				page = getHomePage();
			}
		}
		return page;
	}
	
	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}
	
	public Bitmap getBackgroundImage()
	{
		return mBackgroundImage;
	}

	public Bitmap getAboutImage()
	{
		return mAboutImage;
	}

	public Bitmap getLogoImage()
	{
		return mLogoImage;
	}

	public String getLogoLink()
	{
		return mLogoLink;
	}

	public HKTLibrary getLibrary()
	{
		return mLibrary;
	}

	public HKTGroupArticle[] getGroupArticles()
	{
		return mGroupArticles;
	}
	
	public HKTGroupArticle getRootGroupArticle()
	{
		return mRootGroupArticle;
	}
	
	public HKTArticle getArticle(int index)
	{
		return mArticles[index];
	}

	public HKTPage getPage(int index)
	{
		return mPages[index];
	}
	
	/**
	 * Linear scan in page order that returns the first page whose ID equals pageID, or null if
	 * none does.
	 */
	public HKTPage getPageFromID(String pageID)
	{
		for(HKTPage page : mPages)
		{
			if(pageID.compareTo(page.getPageID())==0)
				return page;
		}
		
		return null;
	}
	
	/**
	 * Scans every object of every page in order and returns the first whose ID equals objectID, or
	 * null; if IDs repeat, the object on the earliest page wins.
	 */
	public HKTObject getObjectFromID(String objectID)
	{
		for (HKTPage page : mPages)
		{
			for(HKTObject object : page.getObjects())
			{
				if(objectID.compareTo(object.getObjectID())==0)
					return object;
			}
		}
		
		return null;
	}

	/**
	 * Reads the list written by saveBookmarks, such as "0:1:3;2:0:0" for two pages. Each entry
	 * gives a group article index, an article index within that group and a page index within that
	 * article. Entries without exactly three parts, or with an index not below its array's length,
	 * are skipped silently. Valid entries are appended to mBookmarks.
	 */
	public void loadBookmarks(Context context)
	{
		HKTPage page;
		 
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String prefsKey = String.format("%s_BOOKMARK_LIST", mID);
		String strBookmark = settings.getString(prefsKey, "");
		
		// A missing key returns the default, which ends the load with no bookmarks added.
		if(!(strBookmark.length()>0))
			return;
		
		String[] list = strBookmark.split(";");
		HKTGroupArticle groupArticle;
		HKTArticle article;
		for(String bookmark : list)
		{
			String[] elements = bookmark.split(":");
			if(!(elements.length==3))
				continue;
			
			int groupArticleIndex = Integer.parseInt(elements[0]);
			int articleIndex = Integer.parseInt(elements[1]);
			int pageIndex = Integer.parseInt(elements[2]);
			
			if(!(mGroupArticles.length>groupArticleIndex))
				continue;
			groupArticle = mGroupArticles[groupArticleIndex];

			if(!(groupArticle.getArticles().length>articleIndex))
				continue;
			article = groupArticle.getArticles()[articleIndex];

			if(!(article.getPages().length>pageIndex))
				continue;
			page = article.getPages()[pageIndex];
			
			mBookmarks.add(page);
		}
	}
	
	/**
	 * Rebuilds the whole list from mBookmarks in its current order, joining group:article:page
	 * index triples with ';'. It writes the list synchronously with commit, replacing whatever was
	 * stored; an empty list stores an empty string.
	 */
	public void saveBookmarks(Context context)
	{
		String strBookmark = "";
		
		for(HKTPage page : mBookmarks)
		{
			if(strBookmark.length()>0)
				strBookmark += ";";
			
			HKTArticle article = page.getArticle();
			HKTGroupArticle groupArticle = article.getGroupArticle();
			strBookmark += String.format("%d:%d:%d", groupArticle.getGroupArticleIndex(), article.getArticleGroupArticleIndex(), page.getPageArticleIndex());
		}
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String prefsKey = String.format("%s_BOOKMARK_LIST", mID);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefsKey, strBookmark);
		editor.commit();
	}
	
	public void addBookmark(Context context, HKTPage page)
	{
		// A page already in the list is ignored and nothing is written, so adding the same page
		// twice leaves one entry.
		if(mBookmarks.contains(page))
			return;
		
		mBookmarks.add(page);
		saveBookmarks(context);
	}
	
	public void removeBookmark(Context context, HKTPage page)
	{
		// Saves even when the page was not bookmarked.
		mBookmarks.remove(page);
		saveBookmarks(context);
	}
	
	public ArrayList<HKTPage> getBookmarks()
	{
		// Returns the live list; changes made through it are not stored until saveBookmarks is
		// called.
		return mBookmarks;
	}

	boolean mMuteSounds;
	
	/**
	 * True when the file carries background music or page sound data, that is, when either range
	 * has a positive length.
	 */
	public boolean getShowSoundMute()
	{
		return (mBackgroundMusicDataRangeLength>0 || mPageSoundDataRangeLength>0);
	}

	public void setMuteSounds(boolean mute)
	{
		mMuteSounds = mute;
	}

	public boolean getMuteSounds()
	{
		return mMuteSounds;
	}

	public int getBackgroundMusicDataLocation()
	{
		return mBackgroundMusicDataRangeLocation;
	}

	public int getBackgroundMusicDataLength()
	{
		return mBackgroundMusicDataRangeLength;
	}

	public int getPageSoundDataLocation()
	{
		return mPageSoundDataRangeLocation;
	}

	public int getPageSoundDataLength()
	{
		return mPageSoundDataRangeLength;
	}

    public File getCacheFile(String filename)
    {
    	// Cache files go under magazines/<ID>/cache in application storage, so each magazine gets
    	// its own folder.
    	return HKTApplication.getStorageFilePath("magazines/" + mID + "/cache", filename);
    }
}
