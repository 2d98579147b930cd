/*
 * Keeps a catalogue of categories and magazines, parsed from JSON cached in shared preferences,
 * and keeps it in step with a server. checkForUpdate requests the server's database version, and
 * the reply sets mLastVersion. It signals new updates when that version beats the stored one or a
 * local image is missing. downloadUpdate then fetches the full data if the version is newer, saves
 * it, reloads and queues downloads for missing images, or only queues missing images. Queued
 * downloads run one at a time: each finish starts the next, and any error cancels the rest. The
 * callback is held weakly and replaced on each call.
 */
package com.mibevo.hktkiosco;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTWebConnector;
import com.mibevo.hktgeneral.HKTWebConnectorItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HKTKiosco implements HKTWebConnectorItem.HKTWebConnectorItemCallback {
	public static final String kDIRECTORY_MAGAZINES = "magazines";
	public static final String kDIRECTORY_CATEGORIES = "categories";
	
	/**
	 * Preference file name and the keys for the stored database version (int) and the raw
	 * catalogue JSON (string).
	 */
	public static final String kKIOSCO_PREFERENCES = "kKIOSCO_PREFERENCES";
	public static final String kKIOSCO_VERSION = "kKIOSCO_VERSION";
	public static final String kKIOSCO_DATA = "kKIOSCO_DATA";

	/**
	 * Connect ids passed to each connector item, so the shared callbacks can tell which kind of
	 * request replied.
	 */
	private final static int kKIOSCO_JSONVERSION = 100;
	private final static int kKIOSCO_JSONDATA = 101;
	private final static int kKIOSCO_FILEDOWNLOAD = 102;
	
	
	// callback
	
	private WeakReference<HKTKioscoCallback> mCallback;
	
	/**
	 * pRemaining is the number of downloads still queued after one finishes. pTotal is the queue
	 * size when the batch started.
	 */
	public interface HKTKioscoCallback {
		void onKioscoUpdateFinished();
		void onKioscoUpdateError();
		void onKioscoNewUpdates();
		void onKioscoUpdateDownloading(int pRemaining, int pTotal);
	}

	// members
	private String mWebServer;
	/**
	 * Server version from the latest version reply. It starts at 1, so with no stored version
	 * (read as 0) downloadUpdate fetches data even if checkForUpdate never ran.
	 */
	private int mLastVersion;
	/**
	 * Queue size taken just before the first download starts. It is reported as the fixed total
	 * while the queue shrinks.
	 */
	private int mTotalDownload;
	
	
	private HKTKioscoCategories mRootCategory;
	private ArrayList<HKTKioscoMagazines> mMagazines;
	
	/**
	 * Pending file downloads. Only the head is started, and it is removed when it finishes, which
	 * moves the next one to the head.
	 */
	private ArrayList<HKTWebConnectorItem> mConnectorItemsQueue;		
	
	//---------------------------------------------------------------------------

	/* constructor */
	public HKTKiosco(String pWebServer, String pWebServerDir) {
		// The root has id -1 and no parent, image or name. It holds top-level categories and
		// magazines listed with category -1.
		mRootCategory = new HKTKioscoCategories(-1, null, null, null);
		mMagazines = new ArrayList<HKTKioscoMagazines>();
		mConnectorItemsQueue = new ArrayList<HKTWebConnectorItem>();
		// Server and directory are joined with no separator and used as host plus path in every
		// https URL below.
		mWebServer = pWebServer+pWebServerDir;
		mLastVersion = 1;
		// Builds the catalogue from cached JSON only. No network request is made here.
		loadKiosco();
	}

	/* callback verify last update on server */
	public void checkForUpdate(HKTKioscoCallback pCallback, String pDeviceId, String pDeviceSign) {
		// set delegate
    	mCallback = new WeakReference<HKTKioscoCallback>(pCallback);
		HKTWebConnector lWebConnector = HKTWebConnector.getInstance();
	    // Without a connection nothing is sent and no callback is called.
	    if (lWebConnector.hasInternetConnection(HKTApplication.getContext())) {
	    	String lCommand;
	    	HKTWebConnectorItem lConn;
	    	
	        lCommand = String.format("https://%s/readdb.php?opt=database_version&s=g&dd=%s&dt=%s", 
	        		mWebServer, pDeviceId, pDeviceSign);
	        // The reply arrives in onWebConnectorItemFinish or onWebConnectorItemError under
	        // kKIOSCO_JSONVERSION.
	        lConn = lWebConnector.createWebConnector(lCommand, kKIOSCO_JSONVERSION, this);
	        lConn.start();
	    }		
	}

	/* download new database or missing files */
	public void  downloadUpdate(HKTKioscoCallback pCallback, String pDeviceId, String pDeviceSign) {
		
		// set delegate
    	mCallback = new WeakReference<HKTKioscoCallback>(pCallback);
		SharedPreferences lPrefs = HKTApplication.getContext().getSharedPreferences(kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
		int lVersion = lPrefs.getInt(kKIOSCO_VERSION, 0);
		// For example, stored 3 and server 4 fetches new data. Stored 4 and server 4 only looks
		// for missing image files.
		if (mLastVersion>lVersion) {
			// new updates
			HKTWebConnector lWebConnector = HKTWebConnector.getInstance();
			String lCommand;
			HKTWebConnectorItem lConn;
			
	        lCommand = String.format("https://%s/readdb.php?opt=database_data&dd=%s&dt=%s", 
	        		mWebServer, pDeviceId, pDeviceSign);
	        lConn = lWebConnector.createWebConnector(lCommand, kKIOSCO_JSONDATA, this);
	        lConn.start();
		} else {
			checkForFileMissing(true);
			
			// The total must be captured before any item finishes and shrinks the queue.
			mTotalDownload = mConnectorItemsQueue.size();
			if (mConnectorItemsQueue.size()>0) {
				HKTWebConnectorItem lItem = mConnectorItemsQueue.get(0);
				lItem.start();
			} else {
				// Nothing to download, so the update is reported finished at once.
				if (mCallback.get()!=null) {
					mCallback.get().onKioscoUpdateFinished();
				}
			}
		}
	}

	public void cancelDelegateUpdate() {
		// An empty reference makes every later get() return null, so replies and downloads still
		// in progress report to no one.
		mCallback = new WeakReference<HKTKioscoCallback>(null);
	}
	
	//---------------------------------------------------------------------------

	@SuppressLint("SimpleDateFormat")
	private void loadKiosco() {
		// The root and list are rebuilt so a reload after new data does not add duplicate entries.
		mRootCategory = new HKTKioscoCategories(-1, null, null, null);
		mMagazines.clear();

		SharedPreferences lPrefs = HKTApplication.getContext().getSharedPreferences(kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
		// Null when no data was ever saved. The catalogue then stays empty.
		String lJSONData = lPrefs.getString(kKIOSCO_DATA, null);
		// Any missing or mistyped key throws JSONException and ends parsing silently. Entries
		// added before the failure remain.
		try {
			if (lJSONData!=null) {
				JSONObject lJSON = new JSONObject(lJSONData);
				JSONArray lCategories, lSamplePages;
				JSONObject lDic;

				int i, j;
				int lCategoryId, lParentCategoryId;
				String lImage;
				String lName;
				
				HKTKioscoCategories lParentCategory;
				HKTKioscoCategories lCategory;
				ArrayList<HKTKioscoCategories> lArrayCategories = new ArrayList<HKTKioscoCategories>();

				lCategories = lJSON.getJSONArray("categories");
				for (i=0; i<lCategories.length(); i++) {
					lDic = lCategories.getJSONObject(i);
					lCategoryId = lDic.getInt("id");
					// A missing parentid gives -1, which files the category under the root.
					lParentCategoryId = lDic.optInt("parentid", -1);
					lImage = lDic.getString("image");
					lName = lDic.getString("name");
					
					// parent falls back to root when not found
					lParentCategory = mRootCategory;
					// Only categories already read are searched. A parent must therefore come
					// before its children in the array, or the child is filed under the root.
					if (lParentCategoryId!=-1) {
						for (HKTKioscoCategories lTempCategory : lArrayCategories) {
							if (lTempCategory.getCategoryId()==lParentCategoryId) {
								lParentCategory = lTempCategory;
								break;
							}
						}
					}
					lCategory = new HKTKioscoCategories(lCategoryId, lParentCategory, lImage, lName);
					lParentCategory.addCategory(lCategory);
					lArrayCategories.add(lCategory);
				}

				// Releasedate must start with year-month-day digits. Otherwise the date stays
				// null.
				SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyy-MM-dd");

				HKTKioscoMagazines lMagazine;
				JSONArray lMagazines;
				
				String lUniqueId;
				String lDescription;
				int lFileVersion;
				String lFile;
				String lFileMD5;
				int lFileSize;
				int lPreviewVersion;
				String lPreview;
				String lPreviewMD5;
				int lPreviewSize;
				String lGoogleIAP;
				
				String lReleaseDateRaw;
				String lReleaseDateStr;
				Date lReleaseDate = null;
				
				JSONArray lMagCategories;
				int lCatId;

				lMagazines = lJSON.getJSONArray("magazines");
				for (i=0; i<lMagazines.length(); i++) {
					lDic = lMagazines.getJSONObject(i);
					
					// Every key read with getString or getInt is required. One missing key stops
					// the load of this and all later magazines.
					lUniqueId = lDic.getString("uniqueid");
					lImage = lDic.getString("image");
					lName = lDic.getString("name");
					lDescription = lDic.getString("description");
					lReleaseDateRaw = lDic.getString("releasedate");
					lReleaseDateStr = lDic.getString("releasedatestr");
					lFileVersion = lDic.getInt("fileversion");
					lFile = lDic.getString("file");
					lFileMD5 = lDic.getString("filemd5");
					lFileSize = lDic.getInt("filesize");
					lPreviewVersion = lDic.getInt("previewversion");
					lPreviewMD5 = lDic.getString("previewmd5");
					lPreviewSize = lDic.getInt("previewsize");
					lPreview = lDic.getString("preview");
					lGoogleIAP = lDic.getString("googleplay");
					lReleaseDate = null;
					try {
						// A parse failure leaves lReleaseDate null, while releasedatestr is kept
						// as given for display.
						lReleaseDate = lDateFormat.parse(lReleaseDateRaw);
					} catch (ParseException e) {
					}
					
					lMagazine = new HKTKioscoMagazines(lUniqueId, lImage, lName, lDescription, lReleaseDateStr, lReleaseDate, lFileVersion, lFile, lFileMD5, lFileSize, lPreviewVersion, lPreview, lPreviewMD5, lPreviewSize, lGoogleIAP);
					mMagazines.add(lMagazine);

					if (lGoogleIAP!=null && lGoogleIAP.length()>0) {
						// do nothing
					}

					lMagCategories = lDic.getJSONArray("categories");
					for (j=0; j<lMagCategories.length(); j++) {
						// Each listed id adds the magazine to the matching category, so one
						// magazine can appear in several. A non-integer entry gives -1 and files
						// it under the root. An id that matches no category drops it from the tree
						// while it stays in mMagazines.
						lCatId = lMagCategories.optInt(j, -1);
						if (lCatId!=-1) {
							for (HKTKioscoCategories lCategory2: lArrayCategories) {
								if (lCategory2.getCategoryId()==lCatId) {
									lCategory2.addMagazine(lMagazine);
									break;
								}
							}
						} else {
							mRootCategory.addMagazine(lMagazine);
						}
					}
					// The sample page names are stored so checkForFileMissing can look for them
					// under the magazine's directory.
					lSamplePages = lDic.getJSONArray("samplepages");
					for (j=0; j<lSamplePages.length(); j++) {
						String lSamplePage = lSamplePages.getString(j);
						lMagazine.addSamplePageFilename(lSamplePage);
					}

				}

				// The flat list was only needed to look up ids while parsing, since the tree now
				// holds every category.
				lArrayCategories.clear();

			}
		} catch (JSONException e) {
			
		}
	}

	//---------------------------------------------------------------------------
	
	private Boolean checkCategoryForFileMissing(HKTKioscoCategories pCategory, Boolean pDownloadFile) {
		// Returns true if this category or any category below it lacks its image file. When
		// pDownloadFile is true, it queues one download per missing file without starting any.
		Boolean bRet = false;
		// check all categories files
		
		HKTWebConnector lWebConnector = HKTWebConnector.getInstance();
		// Null or empty names are skipped, which covers the root. Names with a ".." path segment
		// are skipped before any storage path is built from them.
		if (pCategory.getImageFilename()!=null && pCategory.getImageFilename().length()>0 && isLocalName(pCategory.getImageFilename())) {
			File lFile = HKTApplication.getStorageFilePath(kDIRECTORY_CATEGORIES, pCategory.getImageFilename());
			if (lFile.exists()==false) {
				bRet = true;
				if (pDownloadFile) {
					// download category image
			        String lCommand;
			        HKTWebConnectorItem lConn;
			        
			        lCommand = String.format("https://%s/readdb.php?opt=category_image&image=%s", 
			        		mWebServer, pCategory.getImageFilename());
			        lConn = lWebConnector.createWebConnector(lCommand, kKIOSCO_FILEDOWNLOAD, this);
			        // The reply is written to the same storage file whose absence was just
			        // detected.
			        lConn.saveToFile(lFile, null);
			        
			        // Queued only. The caller starts the head of the queue.
			        mConnectorItemsQueue.add(lConn);
				}
			}
		}
		for (HKTKioscoCategories lCat: pCategory.getCategories()) {
			// The non-short-circuit |= always recurses into every child, so all missing files are
			// queued even after one is found.
			bRet |= checkCategoryForFileMissing(lCat, pDownloadFile);
		}
		return bRet;
	}

	/**
	 * Checks category images first, then each magazine's cover and sample pages under
	 * magazines/<uniqueid>, and optionally queues downloads. Returns whether anything is missing.
	 */
	private Boolean checkForFileMissing(Boolean pDownloadFile) {
		Boolean bRet = false;

		// check for magazines files
		HKTWebConnector lWebConnector = HKTWebConnector.getInstance();
		String lMagazineDir;

		// check all categories files
		bRet |= checkCategoryForFileMissing(mRootCategory, pDownloadFile);
		
		for (HKTKioscoMagazines lMag: mMagazines) {
			// The unique id becomes a directory name, so a magazine whose id has a ".." segment is
			// skipped entirely.
			if (!isLocalName(lMag.getUniqueId())) {
				continue;
			}
			// For example, uniqueid m12 gives the directory magazines/m12.
			lMagazineDir = String.format("%s/%s", kDIRECTORY_MAGAZINES, lMag.getUniqueId());
			
			if (lMag.getImageFilename()!=null && lMag.getImageFilename().length()>0 && isLocalName(lMag.getImageFilename())) {
				File lFile = HKTApplication.getStorageFilePath(lMagazineDir, lMag.getImageFilename());
				if (lFile.exists()==false) {
					bRet = true;
					if (pDownloadFile) {
						// download magazine image
				        String lCommand;
				        HKTWebConnectorItem lConn;
				        
				        lCommand = String.format("https://%s/readdb.php?opt=magazine_image&id=%s&image=%s", 
				        		mWebServer, lMag.getUniqueId(), lMag.getImageFilename());
				        lConn = lWebConnector.createWebConnector(lCommand, kKIOSCO_FILEDOWNLOAD, this);
				        lConn.saveToFile(lFile, null);
				        
				        mConnectorItemsQueue.add(lConn);
					}
				}
			}
			
			// Sample pages are fetched through the same magazine_image request as the cover,
			// differing only in the image name.
			for (String lImage : lMag.getSamplePagesFilenames()) {
				if (lImage.length()>0 && isLocalName(lImage)) {
					File lFile = HKTApplication.getStorageFilePath(lMagazineDir, lImage);
					if (lFile.exists()==false) {
						bRet = true;
						if (pDownloadFile) {
							// download sample page image
					        String lCommand;
					        HKTWebConnectorItem lConn;
					        
					        lCommand = String.format("https://%s/readdb.php?opt=magazine_image&id=%s&image=%s", 
					        		mWebServer, lMag.getUniqueId(), lImage);
					        lConn = lWebConnector.createWebConnector(lCommand, kKIOSCO_FILEDOWNLOAD, this);
					        lConn.saveToFile(lFile, null);
					        
					        mConnectorItemsQueue.add(lConn);
						}
					}
				}
				}
		}
		
		return bRet;
	}	

	/**
	 * Splits on forward or back slashes and rejects null or any segment exactly equal to "..". For
	 * example, a/../b is false, while a..b and pages/p1.jpg are true.
	 */
	private static boolean isLocalName(String pName) {
		if (pName==null) {
			return false;
		}
		for (String lPart : pName.split("[/\\\\]")) {
			if (lPart.equals("..")) {
				return false;
			}
		}
		return true;
	}

	//---------------------------------------------------------------------------

	public HKTKioscoCategories getRootCategories() {
		return mRootCategory;
	}

	//---------------------------------------------------------------------------

	private HKTKioscoCategories getCategoryFromId(int pCategoryId, HKTKioscoCategories pParentCategory) {
		// Depth-first search: the node itself first, then each child and its whole subtree in
		// order. Returns the first match, or null if none. Id -1 returns the root.
		HKTKioscoCategories lRet = null;
		
		if (pParentCategory.getCategoryId()==pCategoryId) {
			lRet = pParentCategory;
		} else {
			for (HKTKioscoCategories lCategory: pParentCategory.getCategories()) {
				if (lCategory.getCategoryId()==pCategoryId) {
					lRet = lCategory;
					break;
				} else {
					HKTKioscoCategories lTempRet = getCategoryFromId(pCategoryId, lCategory);
					if (lTempRet!=null) {
						lRet = lTempRet;
						break;
					}
				}
			}
		}
		return lRet;
	}

	public HKTKioscoCategories getCategoryFromId(int pCategoryId) {
		return getCategoryFromId(pCategoryId, mRootCategory);
	}

	public ArrayList<HKTKioscoMagazines> getMagazines() {
		return mMagazines;
	}
	
	//---------------------------------------------------------------------------

	public HKTKioscoMagazines getMagazineFromUniqueId(String pUniqueId) {
		HKTKioscoMagazines lRet = null;
		for (HKTKioscoMagazines lMag: mMagazines) {
			if (lMag.getUniqueId().compareTo(pUniqueId)==0) {
				lRet = lMag;
				break;
			}
		}
		return lRet;
	}

	//---------------------------------------------------------------------------

	public HKTKioscoMagazines getMagazineFromHashCode(int pHashCode) {
		HKTKioscoMagazines lRet = null;
		for (HKTKioscoMagazines lMag: mMagazines) {
			if (lMag.hashCode()==pHashCode) {
				lRet = lMag;
				break;
			}
		}
		return lRet;
	}
	
	//---------------------------------------------------------------------------

	@Override
	public void onWebConnectorItemError(HKTWebConnectorItem pWebConnectorItem) {
		int lConnId = pWebConnectorItem.getConnectId();
		switch (lConnId) {
		// A failed version check is ignored, so the caller gets no callback.
		case kKIOSCO_JSONVERSION:			// version
			break;
		case kKIOSCO_JSONDATA:			// database
		// A data or file failure aborts the whole update.
		case kKIOSCO_FILEDOWNLOAD:		// image
			// Every queued item is cancelled, including ones not yet started, then the queue is
			// emptied so no later finish starts another.
			for (HKTWebConnectorItem lItem : mConnectorItemsQueue) {
				lItem.cancel();
			}
			mConnectorItemsQueue.clear();
			if (mCallback.get()!=null) {
				mCallback.get().onKioscoUpdateError();
			}
			break;
		}
	}
	
	//---------------------------------------------------------------------------
	
	@Override
	public void onWebConnectorItemFinish(HKTWebConnectorItem pWebConnectorItem) {
		int lConnId = pWebConnectorItem.getConnectId();
		switch (lConnId) {
		case kKIOSCO_JSONVERSION: {			// version
			SharedPreferences lPrefs = HKTApplication.getContext().getSharedPreferences(kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
			// A malformed version reply is ignored with no callback.
			try {
				JSONObject lJSON = new JSONObject(pWebConnectorItem.getData());
				// Replies whose opt field differs are ignored.
				if (lJSON.getString("opt").compareTo("database_version")==0) {
					mLastVersion = lJSON.getInt("version");
					int lStoredVersion = lPrefs.getInt(kKIOSCO_VERSION, 0);
					// For example, stored 5 and server 6 signals updates. With stored 6, updates
					// are signalled only if some image is missing, and the false argument checks
					// without queuing anything.
					if (mLastVersion>lStoredVersion) {
						if (mCallback.get()!=null) {
							mCallback.get().onKioscoNewUpdates();
						}
					} else {
						Boolean bFileMissing = checkForFileMissing(false);
						if (bFileMissing && mCallback.get()!=null) {
							mCallback.get().onKioscoNewUpdates();
						}
					}
				}
			} catch (JSONException e) {
			}
			break;
		}
		case kKIOSCO_JSONDATA: {			// database
			SharedPreferences lPrefs = HKTApplication.getContext().getSharedPreferences(kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
			try {
				JSONObject lJSON = new JSONObject(pWebConnectorItem.getData());
				if (lJSON.getString("opt").compareTo("database_data")==0) {
					// save new version
					SharedPreferences.Editor lEditor = lPrefs.edit();
					// The version saved is mLastVersion from the last version reply, not a value
					// from this data reply.
					lEditor.putInt(kKIOSCO_VERSION, mLastVersion);
					lEditor.putString(kKIOSCO_DATA, pWebConnectorItem.getData());
					// commit writes synchronously, so loadKiosco reads the new data just after.
					lEditor.commit();
					
					// reload kiosco
					loadKiosco();

					// Missing images are queued for the catalogue just reloaded, since new entries
					// may name new files.
					checkForFileMissing(true);
					
					mTotalDownload = mConnectorItemsQueue.size();
					if (mConnectorItemsQueue.size()>0) {
						HKTWebConnectorItem lItem = mConnectorItemsQueue.get(0);
						lItem.start();
					} else {
						if (mCallback.get()!=null) {
							mCallback.get().onKioscoUpdateFinished();
						}
					}
				}
			} catch (JSONException e) {
				// Unlike a bad version reply, unparseable data is reported as an update error.
				if (mCallback.get()!=null) {
					mCallback.get().onKioscoUpdateError();
				}
			}
			break;
		}
		case kKIOSCO_FILEDOWNLOAD: {		// image
			
			// Removes the finished item by reference, so the next pending item becomes the head.
			mConnectorItemsQueue.remove(pWebConnectorItem);
			
			if (mConnectorItemsQueue.size()>0) {
				if (mCallback.get()!=null) {
					// For example, with a total of 5, the first finish reports (4, 5). The last
					// finish reports onKioscoUpdateFinished instead.
					mCallback.get().onKioscoUpdateDownloading(mConnectorItemsQueue.size(), mTotalDownload);
				}
				HKTWebConnectorItem lItem = mConnectorItemsQueue.get(0);
				lItem.start();
			} else {
				if (mCallback.get()!=null) {
					mCallback.get().onKioscoUpdateFinished();
				}
			}
			break;
		}
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onWebConnectorItemUpdateUpload(HKTWebConnectorItem pWebConnectorItem) {
	}

	//---------------------------------------------------------------------------
	@Override
	public void onWebConnectorItemUpdateDownload(HKTWebConnectorItem pWebConnectorItem) {
	}
	
	//---------------------------------------------------------------------------
	
}
