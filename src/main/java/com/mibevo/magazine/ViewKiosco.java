/*
 * Shows a digital magazine kiosk as a custom ViewGroup that stacks two inflated layouts, a
 * browsing list and a magazine detail panel, each stretched over the whole view. The browsing
 * state (category tree or flat list, sort by name or date, shop or downloaded-only, current
 * category, open magazine) is read from shared preferences in the constructor and written back
 * each time a button changes it, so the screen reopens as it was left. Catalogue updates arrive
 * through the HKTKiosco callbacks, list taps through the HKTUIKioscoList callbacks, and magazine
 * downloads through the HKTWebConnectorItem callbacks. A download is split into fixed-size parts
 * fetched one after another from a queue kept in mDownloadFiles; after the last part, the parts
 * are joined, checked against an MD5 and renamed into place. Most callbacks hand their widget work
 * to post so that it runs on the UI thread.
 */
package com.mibevo.magazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTCalculateMD5;
import com.mibevo.hktgeneral.HKTGeneral;
import com.mibevo.hktgeneral.HKTWebConnector;
import com.mibevo.hktgeneral.HKTWebConnectorItem;
import com.mibevo.hktkiosco.HKTKiosco;
import com.mibevo.hktkiosco.HKTKioscoCategories;
import com.mibevo.hktkiosco.HKTKioscoMagazines;
import com.khameleon.minjus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ViewKiosco extends ViewGroup 
implements 
	HKTKiosco.HKTKioscoCallback, 
	HKTUIKioscoList.HKTUIKioscoListCallback, 
	HKTWebConnectorItem.HKTWebConnectorItemCallback
{
	/**
	 * Size in bytes of each download part, 3 MiB (3,145,728 bytes); startDownloadingMagazine uses
	 * it both for the part count and for each request's offset and length.
	 */
	private final static int kVIEWKIOSCO_DOWNLOADPARTSIZE = (1024*1024*3);
	
	/**
	 * One inner list per magazine being downloaded, holding its parts in order. Every item in a
	 * list has the same connect id, the magazine's hashCode, so each lookup reads only item 0 to
	 * find the queue that belongs to a magazine.
	 */
	private ArrayList<ArrayList<HKTWebConnectorItem>> mDownloadFiles;
	/**
	 * True shows the buy or preview buttons for the open magazine. updateMagazineButtons clears it
	 * when the magazine has no store product id, and the close button sets it back to true.
	 */
	private Boolean mSelectMagazineBuyMode;
	
	private HKTKiosco mKiosco;
	/**
	 * Category whose children are listed in categories mode. It starts at the root and is only
	 * ever replaced by a category or a parent, so code that calls getParent on it expects it to be
	 * non-null.
	 */
	private HKTKioscoCategories mCurrentCategory;
	private Boolean mCategoriesMode;
	private Boolean mSortByName;
	private Boolean mShopMode;
	private HKTKioscoMagazines mSelectMagazine;
	/**
	 * Exists only between accepting a catalogue update in onKioscoNewUpdates and the finish or
	 * error callback, which dismiss it and set it back to null.
	 */
	private ProgressDialog mProgressDialog;
	
	private Typeface mFontTypeRegular;
	private Typeface mFontTypeBold;
	private View mViewKiosco;
	private TextView mTextViewTitle;
	private TextView mTextViewSearchBy;
	private Button mButtonSearchByCategories;
	private Button mButtonSearchByAll;
	private TextView mTextViewSortBy;
	private Button mButtonSortByDate;
	private Button mButtonSortByName;
	private Button mButtonSearchBack;
	private TextView mTextViewTreeCategories;
	private HKTUIKioscoList mKioscoList;
	private Button mButtonShop;
	private TextView mTextViewShop;
	private Button mButtonMyMagazines;
	private TextView mTextViewMyMagazines;
	private TextView mTextViewVersion;
	
	private View mViewMagazineDetail;
	private Button mButtonMagazineClose;
	private ImageView mImageViewPreview;
	private TextView mTextViewMagazineTitle;
	private TextView mTextViewMagazineDate;
	private TextView mTextViewMagazineDescription;
	private TextView mTextViewMagazineDownloadBar;
	private ProgressBar mProgressBarMagazineDownloadBar;
	private Button mButtonMagazineLeft;
	private Button mButtonMagazineRight;
	private LinearLayout mLinearLayoutMagazineSamplePages;
	
	/**
	 * Keys inside the HKTKiosco.kKIOSCO_PREFERENCES file. The same file also holds per-file
	 * version numbers, keyed by a magazine's unique id or "<id>-preview", which
	 * onWebConnectorItemFinish writes after a verified download.
	 */
	public static final String kKIOSCO_CONFIG_CATEGORIESMODE = "kKIOSCO_CONFIG_CATEGORIESMODE";
	public static final String kKIOSCO_CONFIG_SORTNAME = "kKIOSCO_CONFIG_SORTNAME";
	public static final String kKIOSCO_CONFIG_SHOPMODE = "kKIOSCO_CONFIG_SHOPMODE";
	public static final String kKIOSCO_CONFIG_CURRENTCATEGORY = "kKIOSCO_CONFIG_CURRENTCATEGORY";
	public static final String kKIOSCO_CONFIG_CURRENTMAGAZINE = "kKIOSCO_CONFIG_CURRENTMAGAZINE";
	
	/**
	 * Builds both layers, restores the saved browsing state, wires every button, reopens a saved
	 * magazine and finally starts the update check. The context must be an Activity, because
	 * several button handlers cast getContext() to Activity to start MagazineActivity.
	 */
	public ViewKiosco(Context context) 
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mDownloadFiles = new ArrayList<ArrayList<HKTWebConnectorItem>>();
		mSelectMagazineBuyMode = true;
		
		// The same host and path are repeated literally in the download URL built by
		// startDownloadingMagazine.
		mKiosco = new HKTKiosco("www.kiosco.example/", "/kioscos/revista");
		mCurrentCategory = mKiosco.getRootCategories(); 
		// The listeners created below capture this prefs instance and use it to save each change.
		SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
		mCategoriesMode = prefs.getBoolean(kKIOSCO_CONFIG_CATEGORIESMODE, true);
		mSortByName = prefs.getBoolean(kKIOSCO_CONFIG_SORTNAME, false);
		mShopMode = prefs.getBoolean(kKIOSCO_CONFIG_SHOPMODE, true);
		// -1 means no category was saved. A saved id that no longer resolves in the catalogue
		// leaves the root in place.
		int categoryId = prefs.getInt(kKIOSCO_CONFIG_CURRENTCATEGORY, -1);
		if (categoryId != -1)
		{
			HKTKioscoCategories category = mKiosco.getCategoryFromId(categoryId);
			if (category != null)
			{
				mCurrentCategory = category;
			}
		}
		
		mFontTypeRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Sansation-Regular.ttf");
		mFontTypeBold = Typeface.create(mFontTypeRegular, Typeface.BOLD);
		
		// The layout is inflated without attaching it and then added with addView, so onLayout is
		// what sizes and places it.
		mViewKiosco = inflater.inflate(R.layout.kiosco, this, false);
		addView(mViewKiosco);
		
		mTextViewTitle = mViewKiosco.findViewById(R.id.textViewTitle);
		mTextViewTitle.setTypeface(mFontTypeBold);
		mTextViewTitle.setText("Kiosco Digital");

		mTextViewSearchBy = mViewKiosco.findViewById(R.id.textViewSearchBy);
		mTextViewSearchBy.setTypeface(mFontTypeRegular);
		mButtonSearchByCategories = mViewKiosco.findViewById(R.id.buttonSearchByCategories);
		mButtonSearchByCategories.setTypeface(mFontTypeBold);
		mButtonSearchByAll = mViewKiosco.findViewById(R.id.buttonSearchByAll);
		mButtonSearchByAll.setTypeface(mFontTypeBold);
		mTextViewSortBy = mViewKiosco.findViewById(R.id.textViewSortBy);
		mTextViewSortBy.setTypeface(mFontTypeRegular);
		mButtonSortByDate = mViewKiosco.findViewById(R.id.buttonSortByDate);
		mButtonSortByDate.setTypeface(mFontTypeBold);
		mButtonSortByName = mViewKiosco.findViewById(R.id.buttonSortByName);
		mButtonSortByName.setTypeface(mFontTypeBold);
		mButtonSearchBack = mViewKiosco.findViewById(R.id.buttonSearchBack);
		mButtonSearchBack.setTypeface(mFontTypeRegular);
		
		mTextViewTreeCategories = mViewKiosco.findViewById(R.id.textViewTreeCategories);
		mTextViewTreeCategories.setTypeface(mFontTypeRegular);

		mKioscoList = mViewKiosco.findViewById(R.id.hktUIKioscoList);
		mKioscoList.setCallback(this);
		
		mButtonShop = mViewKiosco.findViewById(R.id.buttonShop);
		mTextViewShop = mViewKiosco.findViewById(R.id.textViewShop);
		mTextViewShop.setTypeface(mFontTypeRegular);
		mButtonMyMagazines = mViewKiosco.findViewById(R.id.buttonMyMagazines);
		mTextViewMyMagazines = mViewKiosco.findViewById(R.id.textViewMyMagazines);
		mTextViewMyMagazines.setTypeface(mFontTypeRegular);
		mTextViewVersion = mViewKiosco.findViewById(R.id.textViewVersion);
		mTextViewVersion.setTypeface(mFontTypeRegular);
		// The version label uses the installed package's versionName. If the package lookup fails,
		// the label falls back to the empty string resource instead of aborting construction.
		try 
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			mTextViewVersion.setText(getResources().getString(R.string.kiosco_version, pInfo.versionName));
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			mTextViewVersion.setText(getResources().getString(R.string.str_empty));
		}
		
		// Each mode listener acts only when the mode really changes: it flips the flag, redraws
		// the buttons and the list, then saves the flag. Pressing the button that is already
		// selected does nothing.
		mButtonSearchByCategories.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mCategoriesMode == false)
				{
					// Switching back to categories mode always restarts at the root and saves the
					// root's id as the current category.
					mCurrentCategory = mKiosco.getRootCategories();
					mCategoriesMode = true;
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(kKIOSCO_CONFIG_CURRENTCATEGORY, mCurrentCategory.getCategoryId());
					editor.putBoolean(kKIOSCO_CONFIG_CATEGORIESMODE, mCategoriesMode);
					editor.commit();
				}
			}
		});
		mButtonSearchByAll.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mCategoriesMode == true)
				{
					mCategoriesMode = false;
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(kKIOSCO_CONFIG_CATEGORIESMODE, mCategoriesMode);
					editor.commit();
				}
			}
		});
		mButtonSortByName.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mSortByName == false)
				{
					mSortByName = true;
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(kKIOSCO_CONFIG_SORTNAME, mSortByName);
					editor.commit();
				}
			}
		});
		mButtonSortByDate.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mSortByName == true)
				{
					mSortByName = false;
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(kKIOSCO_CONFIG_SORTNAME, mSortByName);
					editor.commit();
				}
			}
		});
		// Moves up one level. At the root getParent returns null, so nothing changes and nothing
		// is saved.
		mButtonSearchBack.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mCurrentCategory.getParent() != null)
				{
					mCurrentCategory = mCurrentCategory.getParent();
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(kKIOSCO_CONFIG_CURRENTCATEGORY, mCurrentCategory.getCategoryId());
					editor.commit();
				}
			}
		});
		mButtonShop.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mShopMode == false)
				{
					mShopMode = true;
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(kKIOSCO_CONFIG_SHOPMODE, mShopMode);
					editor.commit();
				}
			}
		});
		mButtonMyMagazines.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mShopMode == true)
				{
					mShopMode = false;
					updateButtons();
					refreshList();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(kKIOSCO_CONFIG_SHOPMODE, mShopMode);
					editor.commit();
				}
			}
		});

		// The detail panel is added after the list, so it is drawn above it. It stays GONE until a
		// magazine is selected.
		mViewMagazineDetail = inflater.inflate(R.layout.magazine_detail, this, false);
		addView(mViewMagazineDetail);
		mViewMagazineDetail.setVisibility(View.GONE);
		mButtonMagazineClose = mViewMagazineDetail.findViewById(R.id.buttonMagazineClose);
		mImageViewPreview = mViewMagazineDetail.findViewById(R.id.imageViewMagazinePreview);
		mTextViewMagazineTitle = mViewMagazineDetail.findViewById(R.id.textViewMagazineTitle);
		mTextViewMagazineTitle.setTypeface(mFontTypeBold);
		mTextViewMagazineDate = mViewMagazineDetail.findViewById(R.id.textViewMagazineReleaseDate);
		mTextViewMagazineDate.setTypeface(mFontTypeRegular);
		mTextViewMagazineDescription = mViewMagazineDetail.findViewById(R.id.textViewMagazineDescription);
		mTextViewMagazineDescription.setTypeface(mFontTypeRegular);
		mTextViewMagazineDownloadBar = mViewMagazineDetail.findViewById(R.id.textViewMagazineDownloadBar);
		mTextViewMagazineDownloadBar.setVisibility(View.INVISIBLE);
		mTextViewMagazineDownloadBar.setTypeface(mFontTypeRegular);
		mProgressBarMagazineDownloadBar = mViewMagazineDetail.findViewById(R.id.progressBarMagazineDownloadBar);
		mProgressBarMagazineDownloadBar.setVisibility(View.INVISIBLE);
		mProgressBarMagazineDownloadBar.setMax(100);
		mButtonMagazineLeft = mViewMagazineDetail.findViewById(R.id.buttonMagazineLeft);
		mButtonMagazineLeft.setTypeface(mFontTypeBold);
		mButtonMagazineRight = mViewMagazineDetail.findViewById(R.id.buttonMagazineRight);
		mButtonMagazineRight.setTypeface(mFontTypeBold);
		mLinearLayoutMagazineSamplePages = mViewMagazineDetail.findViewById(R.id.linearLayoutMagazineSamplePages);
		// Consuming every touch stops taps on the visible panel from falling through to the list
		// underneath.
		mViewMagazineDetail.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return true;
			}
		});
		// Closing clears the selection and resets buy mode. It also empties the sample page strip
		// that onUIKioscoSelectMagazine appends to, and removes the saved magazine so it is not
		// reopened on the next launch.
		mButtonMagazineClose.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mSelectMagazine = null;
				mSelectMagazineBuyMode = true;
				mLinearLayoutMagazineSamplePages.removeAllViews();
				mViewMagazineDetail.setVisibility(View.GONE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(kKIOSCO_CONFIG_CURRENTMAGAZINE, null);
				editor.commit();
			}
		});
		
		// Reopening the saved magazine has to come after all the detail widgets are found, because
		// onUIKioscoSelectMagazine fills them and calls updateMagazineButtons.
		String magazineUniqueId = prefs.getString(kKIOSCO_CONFIG_CURRENTMAGAZINE, null);
		if (magazineUniqueId != null)
		{
			HKTKioscoMagazines magazine = mKiosco.getMagazineFromUniqueId(magazineUniqueId);
			if (magazine != null)
			{
				onUIKioscoSelectMagazine(magazine);
			}
		}
		// The buttons are drawn from the restored flags and the list is built before the update
		// check is sent.
		updateButtons();
		refreshList();
		checkUpdates();
	}

	/**
	 * Both children are measured EXACTLY to this view's full width and height and given the same
	 * bounds, so the detail panel fully covers the list when it is visible.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		final int count = getChildCount();
		int i;
		
		for (i = 0; i < count; i++) 
		{
			View view;
			
			view = getChildAt(i);
			view.measure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY));
			view.layout(l, t, r, b);
		}
	}

	/**
	 * Resolves a file under "magazines/<uniqueId>/<filename>" in app storage. Both names first
	 * pass through getPathName, so neither can add or climb directories.
	 */
	private static File getMagazineFile(String uniqueId, String filename)
	{
		return MainApplication.getStorageFilePath("magazines/" + getPathName(uniqueId), getPathName(filename));
	}

	/**
	 * Keeps only the last path component of a name: "a/b/cover.jpg" gives "cover.jpg", and "." or
	 * ".." give an empty string. A null name is returned as null.
	 */
	private static String getPathName(String name)
	{
		if (name == null)
		{
			return name;
		}
		String pathName = new File(name).getName();
		return (pathName.equals(".") || pathName.equals("..")) ? "" : pathName;
	}

	/**
	 * Asks the catalogue whether an update exists, sending the device model and the push
	 * registration id. A positive answer comes back through onKioscoNewUpdates.
	 */
	public void checkUpdates()
	{
		HKTGCM gcm = HKTGCM.getInstance();
		mKiosco.checkForUpdate(this, HKTGeneral.deviceModel(), gcm.getRegistrationId(this.getContext()));		
	}
	
	/**
	 * Syncs the back button, the breadcrumb and the selected state of every toggle with the
	 * current flags. It must run after any change to mCategoriesMode, mSortByName, mShopMode or
	 * mCurrentCategory.
	 */
	private void updateButtons()
	{
		if (mCategoriesMode == true)
		{
			if (mCurrentCategory.getParent() != null)
			{
				mButtonSearchBack.setVisibility(View.VISIBLE);
				mTextViewTreeCategories.setVisibility(View.VISIBLE);
				String strTree = "";
				HKTKioscoCategories category = mCurrentCategory;
				// Builds the breadcrumb by walking from the current category up to the root,
				// compared by identity, and putting each name in front. For root > Sports >
				// Football it gives "Sports :: Football"; the root's own name never appears.
				while (category != mKiosco.getRootCategories())
				{
					strTree = category.getName() + (strTree.length() > 0 ? " :: " : "") + strTree;
					category = category.getParent();
				}
				mTextViewTreeCategories.setText(strTree);
			}
			else
			{
				mButtonSearchBack.setVisibility(View.GONE);
				mTextViewTreeCategories.setVisibility(View.GONE);
			}
		}
		else
		{
			mButtonSearchBack.setVisibility(View.GONE);
			mTextViewTreeCategories.setVisibility(View.GONE);			
		}
		mButtonSearchByCategories.setSelected(mCategoriesMode);
		mButtonSearchByAll.setSelected(!mCategoriesMode);
		mButtonSortByName.setSelected(mSortByName);
		mButtonSortByDate.setSelected(!mSortByName);
		mButtonShop.setSelected(mShopMode);
		mTextViewShop.setSelected(mShopMode);
		mButtonMyMagazines.setSelected(!mShopMode);
		mTextViewMyMagazines.setSelected(!mShopMode);
	}
	
	/**
	 * Builds the mixed list shown by mKioscoList. In categories mode it holds the current
	 * category's subcategories and magazines; otherwise it holds every magazine in the catalogue.
	 */
	private void refreshList()
	{
		ArrayList<Object> magazinesAndCategories = new ArrayList<Object>();
		if (mCategoriesMode == true)
		{
			for (HKTKioscoCategories category : mCurrentCategory.getCategories())
			{
				magazinesAndCategories.add(category);
			}
			for (HKTKioscoMagazines magazine : mCurrentCategory.getMagazines())
			{
				// In my-magazines mode, a magazine is listed only if its full file exists on disk.
				// Subcategories are listed in both modes.
				if (mShopMode == true)
				{
					magazinesAndCategories.add(magazine);
				}
				else
				{
					File file = getMagazineFile(magazine.getUniqueId(), magazine.getFile());
					if (file.exists())
					{
						magazinesAndCategories.add(magazine);
					}
				}
			}
		}
		else
		{
			for (HKTKioscoMagazines magazine : mKiosco.getMagazines())
			{
				if (mShopMode == true)
				{
					magazinesAndCategories.add(magazine);
				}
				else
				{
					File file = getMagazineFile(magazine.getUniqueId(), magazine.getFile());
					if (file.exists())
					{
						magazinesAndCategories.add(magazine);
					}
				}
			}			
		}
		// Subcategories always come before magazines, sorted by name without regard to case.
		// Magazines are sorted by name without regard to case, or by the ascending order of
		// getReleaseDate's compareTo, depending on mSortByName.
		Collections.sort(magazinesAndCategories, new Comparator<Object>() 
		{
	        @Override
	        public int compare(Object o1, Object o2) 
	        {
	            if (o1 instanceof HKTKioscoCategories && o2 instanceof HKTKioscoMagazines)
	            {
	            	return(-1); 
	            }
	            if (o1 instanceof HKTKioscoMagazines && o2 instanceof HKTKioscoCategories)
	            {
	            	return(1); 
	            }
	            if (o1 instanceof HKTKioscoCategories && o2 instanceof HKTKioscoCategories)
	            {
	            	HKTKioscoCategories category1 = (HKTKioscoCategories)o1;
	            	HKTKioscoCategories category2 = (HKTKioscoCategories)o2;
	            	return(category1.getName().compareToIgnoreCase(category2.getName()));
	            }
	            if (o1 instanceof HKTKioscoMagazines && o2 instanceof HKTKioscoMagazines)
	            {
	            	HKTKioscoMagazines magazine1 = (HKTKioscoMagazines)o1;
	            	HKTKioscoMagazines magazine2 = (HKTKioscoMagazines)o2;
	            	if (mSortByName == true)
	            	{
	            		return(magazine1.getName().compareToIgnoreCase(magazine2.getName()));
	            	}
	            	else
	            	{
	            		return(magazine1.getReleaseDate().compareTo(magazine2.getReleaseDate()));
	            	}
	            }
	            return(0);
	        }
		});

		// Hands the sorted list to the list widget, which reports taps back through
		// onUIKioscoSelectCategory and onUIKioscoSelectMagazine.
		mKioscoList.setList(magazinesAndCategories);
	}

	/**
	 * Redraws the detail panel's two action buttons and progress widgets for mSelectMagazine from
	 * scratch, replacing their click listeners. It is called again after each download state
	 * change, so it must not be called while mSelectMagazine is null.
	 */
	private void updateMagazineButtons()
	{
		// An empty store product id switches this selection to owned mode, which stays in force
		// until the panel is closed.
		if (mSelectMagazine.getGoogleIAP().length() == 0)
		{
			mSelectMagazineBuyMode = false;
		}
		// Everything is hidden first. Each branch below then shows only what its case needs.
		mTextViewMagazineDownloadBar.setVisibility(View.GONE);
		mProgressBarMagazineDownloadBar.setVisibility(View.GONE);
		mButtonMagazineLeft.setVisibility(View.INVISIBLE);
		mButtonMagazineRight.setVisibility(View.INVISIBLE);
		if (mSelectMagazineBuyMode == true)
		{
			// Only a magazine that has a preview file gets a left button. It opens the preview
			// when the file is on disk and downloads it otherwise.
			if (mSelectMagazine.getPreview().length() > 0)
			{
				File file = getMagazineFile(mSelectMagazine.getUniqueId(), mSelectMagazine.getPreview());
				if (file.exists())
				{
					mButtonMagazineLeft.setVisibility(View.VISIBLE);
					mButtonMagazineLeft.setText(R.string.kiosco_buttonviewpreview);
					mButtonMagazineLeft.setOnClickListener(new Button.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// MagazineActivity receives the absolute path of the file through
							// EXTRA_MAGAZINE.
							Activity activity = (Activity)getContext();
							Intent intent = new Intent(activity, MagazineActivity.class);
							intent.putExtra(MagazineActivity.EXTRA_MAGAZINE, file.getAbsolutePath());
							activity.startActivity(intent);
						}
					});
				}
				else
				{
					mButtonMagazineLeft.setVisibility(View.VISIBLE);
					mButtonMagazineLeft.setText(R.string.kiosco_buttondownloadpreview);
					mButtonMagazineLeft.setOnClickListener(new Button.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							startDownloadingMagazine();
						}
					});
				}
			}
			mButtonMagazineRight.setVisibility(View.VISIBLE);
			mButtonMagazineRight.setText(R.string.kiosco_buttobuy);
			mButtonMagazineRight.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
				}
			});
		}
		else
		{
			// Owned mode: the state depends on whether the full file is on disk and, if not,
			// whether a download queue for it is active.
			final File file = getMagazineFile(mSelectMagazine.getUniqueId(), mSelectMagazine.getFile());
			if (file.exists() == false)
			{
				Boolean downloading = false;
				// A download counts as active when some queue's first item has this magazine's
				// hashCode as its connect id, the id set in startDownloadingMagazine.
				for (ArrayList<HKTWebConnectorItem> queue : mDownloadFiles)
				{
					HKTWebConnectorItem ci = queue.get(0);
					if (ci.getConnectId() == mSelectMagazine.hashCode())
					{
						downloading = true;
						break;
					}
				}
				if (downloading == true)
				{
					mTextViewMagazineDownloadBar.setVisibility(View.VISIBLE);
					mProgressBarMagazineDownloadBar.setVisibility(View.VISIBLE);
					mButtonMagazineLeft.setVisibility(View.VISIBLE);
					mButtonMagazineLeft.setText(R.string.kiosco_buttoncancel);
					// Cancel stops every part in the magazine's queue, removes the queue and
					// redraws, which brings back the Download button.
					mButtonMagazineLeft.setOnClickListener(new Button.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							for (ArrayList<HKTWebConnectorItem> queue : mDownloadFiles)
							{
								HKTWebConnectorItem connectorItem = queue.get(0);
								if (connectorItem.getConnectId() == mSelectMagazine.hashCode())
								{
									for (HKTWebConnectorItem ci : queue)
									{
										ci.cancel();
									}
									mDownloadFiles.remove(queue);
									break;
								}
							}
							updateMagazineButtons();
						}
					});
				}
				else
				{
					mButtonMagazineRight.setVisibility(View.VISIBLE);
					mButtonMagazineRight.setText(R.string.kiosco_buttondownload);
					mButtonMagazineRight.setOnClickListener(new Button.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							startDownloadingMagazine();
						}
					});
				}
			}
			else
			{
				// File present: the left button deletes it and redraws, which falls back to the
				// Download state.
				mButtonMagazineLeft.setVisibility(View.VISIBLE);
				mButtonMagazineLeft.setText(R.string.kiosco_buttondelete);
				mButtonMagazineLeft.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						file.delete();
						updateMagazineButtons();
					}
				});
				mButtonMagazineRight.setVisibility(View.VISIBLE);
				mButtonMagazineRight.setText(R.string.kiosco_buttonview);
				mButtonMagazineRight.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// Reads the version saved under the unique id when this file was last
						// verified. It is -1 if none was saved, so any catalogue version of 0 or
						// more counts as newer.
						SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
						int version = prefs.getInt(mSelectMagazine.getUniqueId(), -1);
						if (mSelectMagazine.getFileVersion() > version)
						{
							// A newer catalogue version offers to replace the file. Accepting
							// deletes it and starts a new download; declining opens nothing.
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setTitle("Kiosco Digital");
							alert.setMessage(R.string.kioscoalert_newmagazine);
							alert.setCancelable(false);
							alert.setNegativeButton(R.string.alert_no, null);
							alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									file.delete();
									startDownloadingMagazine();
								}
							});
							alert.show();
						}
						else
						{
							try
							{
								Activity activity = (Activity)getContext();
								Intent intent = new Intent(activity, MagazineActivity.class);
								intent.putExtra(MagazineActivity.EXTRA_MAGAZINE, file.getAbsolutePath());
								activity.startActivity(intent);
							}
							catch (Exception e)
							{
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Queues the parts of mSelectMagazine's download and starts only the first one;
	 * onWebConnectorItemFinish starts each next part. Part i is saved to "<uniqueId>_<i>.tmp" in
	 * the magazine's folder.
	 */
	private void startDownloadingMagazine()
	{
		HKTWebConnector webConnector = HKTWebConnector.getInstance();
		// Integer division plus one. For a file of 7,000,000 bytes: 7,000,000 / 3,145,728 = 2,
		// plus 1 gives 3 parts. An exact multiple still gets one extra part.
		int partsCount = (mSelectMagazine.getFileSize() / kVIEWKIOSCO_DOWNLOADPARTSIZE) + 1;
		ArrayList<HKTWebConnectorItem> queue = new ArrayList<HKTWebConnectorItem>();
		for (int i = 0; i < partsCount; i++)
		{
			// Each part asks for 3 MiB starting at i times 3 MiB, so part 2 starts at offset
			// 6,291,456. The request for the last part can reach past the end of the file.
			String urlString = String.format("https://%s%s/readdb.php?opt=download_magazine&id=%s&offset=%d&length=%d", 
					"www.kiosco.example/", "/kioscos/revista", mSelectMagazine.getUniqueId(), (kVIEWKIOSCO_DOWNLOADPARTSIZE * i), kVIEWKIOSCO_DOWNLOADPARTSIZE);
			// Only the first request carries the device model and the push registration id.
			if (i == 0)
			{
				HKTGCM gcm = HKTGCM.getInstance();
				urlString += String.format("&s=g&dd=%s&dt=%s", HKTGeneral.deviceModel(), gcm.getRegistrationId(getContext()));
			}
			// The magazine's hashCode is the connect id. The callbacks use it to find the queue,
			// and onWebConnectorItemFinish uses it to find the magazine again through
			// getMagazineFromHashCode.
			HKTWebConnectorItem item = webConnector.createWebConnector(urlString, mSelectMagazine.hashCode(), this);
			File file = getMagazineFile(mSelectMagazine.getUniqueId(), String.format("%s_%d.tmp", mSelectMagazine.getUniqueId(), i));
			item.saveToFile(file, null);
			queue.add(item);
		}
		// The queue must be in mDownloadFiles before updateMagazineButtons runs, so that it sees
		// the active download and shows Cancel and the progress bar.
		mDownloadFiles.add(queue);
		queue.get(0).start();
		mTextViewMagazineDownloadBar.setText(R.string.kiosco_downloading);
		mProgressBarMagazineDownloadBar.setProgress(0);
		updateMagazineButtons();
	}
	
	/**
	 * Offers to download the catalogue update. Accepting starts the download and shows a blocking,
	 * indeterminate progress dialog that stays until onKioscoUpdateFinished or onKioscoUpdateError
	 * dismisses it. The alert itself is shown through post.
	 */
	@Override
	public void onKioscoNewUpdates() 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Kiosco Digital");
		alert.setMessage(R.string.kioscoalert_update);
		alert.setCancelable(false);
		alert.setNegativeButton(R.string.alert_no, null);
		alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				HKTGCM gcm = HKTGCM.getInstance();
				mKiosco.downloadUpdate(ViewKiosco.this, HKTGeneral.deviceModel(), gcm.getRegistrationId(getContext()));
			    mProgressDialog = new ProgressDialog(getContext());
			    mProgressDialog.setMessage(getResources().getString(R.string.kioscoalert_downloadingstart));
			    mProgressDialog.setCancelable(false);
			    mProgressDialog.setIndeterminate(true);
			    mProgressDialog.show();
			}
		});
		post(new Runnable()
		{
            @Override
            public void run() 
            {
            	alert.show();
            }
		});
	}

	@Override
	public void onKioscoUpdateDownloading(int remaining, int download) 
	{
		// Turns a remaining count into a done count, clamped at zero: with 10 to download and 3
		// remaining, the message shows 7 of 10. Only setMessage is posted; the string is formatted
		// on the calling thread.
		int pos = download - remaining;
		if (pos < 0) pos = 0;
		final String str = getResources().getString(R.string.kioscoalert_downloadingprogress, pos, download);
		post(new Runnable()
		{
            @Override
            public void run() 
            {
            	mProgressDialog.setMessage(str);
            }
		});
	}

	/**
	 * On the UI thread it dismisses the progress dialog and shows the result alert. It then resets
	 * browsing to the root of the refreshed catalogue and saves the root's id, so a category id
	 * saved before the update is not used again.
	 */
	@Override
	public void onKioscoUpdateFinished() 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Kiosco Digital");
		alert.setMessage(getResources().getString(R.string.kioscoalert_downloadcomplete));
		alert.setCancelable(false);
		alert.setNeutralButton(R.string.alert_ok, null);
		post(new Runnable()
		{
            @Override
            public void run() 
            {
            	mProgressDialog.dismiss();
            	mProgressDialog = null;
            	alert.show();
            	mCurrentCategory = mKiosco.getRootCategories(); 
            	updateButtons();
            	refreshList();
        		SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putInt(kKIOSCO_CONFIG_CURRENTCATEGORY, mCurrentCategory.getCategoryId());
                editor.commit();
            }
		});
	}

	/**
	 * Same steps as a finished update, only with the error message, so the progress dialog is
	 * closed and the list is rebuilt either way.
	 */
	@Override
	public void onKioscoUpdateError() 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Kiosco Digital");
		alert.setMessage(getResources().getString(R.string.kioscoalert_errordownloading));
		alert.setCancelable(false);
		alert.setNeutralButton(R.string.alert_ok, null);
		post(new Runnable()
		{
            @Override
            public void run() 
            {
            	mProgressDialog.dismiss();
            	mProgressDialog = null;
            	alert.show();
            	mCurrentCategory = mKiosco.getRootCategories(); 
            	updateButtons();
            	refreshList();
        		SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putInt(kKIOSCO_CONFIG_CURRENTCATEGORY, mCurrentCategory.getCategoryId());
                editor.commit();
            }
		});
	}

	/**
	 * Opens a category tapped in the list and saves its id so it is restored on the next launch.
	 */
	@Override
	public void onUIKioscoSelectCategory(HKTKioscoCategories category) 
	{
		mCurrentCategory = category;
    	updateButtons();
    	refreshList();
		SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(kKIOSCO_CONFIG_CURRENTCATEGORY, mCurrentCategory.getCategoryId());
        editor.commit();
	}

	/**
	 * Fills and shows the detail panel for a tapped magazine, or for the one restored in the
	 * constructor. The magazine's id is saved so it reopens after a restart.
	 */
	@Override
	public void onUIKioscoSelectMagazine(HKTKioscoMagazines magazine) 
	{
		mSelectMagazine = magazine;
		SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putString(kKIOSCO_CONFIG_CURRENTMAGAZINE, magazine.getUniqueId()).commit();
        int screensizex = MainApplication.getScreenSize().x;
        int screensizey = MainApplication.getScreenSize().y;
        File file = getMagazineFile(mSelectMagazine.getUniqueId(), mSelectMagazine.getImageFilename());
        if (file.exists())
        {
            // Decoding is tried up to three times. If all three fail, the bitmap stays null and
            // setImageBitmap clears the preview.
            int countError = 0;
            Bitmap bmp;
            do 
            {
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                countError++;
            }
            while (bmp == null && countError < 3);
        	
	        mImageViewPreview.setImageBitmap(bmp);
	        if (bmp != null)
	        {
		        int w = bmp.getWidth();
		        int h = bmp.getHeight();
		        // The cover is given 40% of the screen width and keeps its aspect ratio. On a
		        // 1080-wide screen a 600x800 cover becomes 432x576. The height has to be computed
		        // before w is overwritten, because it uses the bitmap's original width.
		        h = (int)(screensizex * 0.4f * h / w);
		        w = (int)(screensizex * 0.4f);
		        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mImageViewPreview.getLayoutParams();
		        layoutParams.width = w;
		        layoutParams.height = h;
	        }
        }
        mTextViewMagazineTitle.setText(mSelectMagazine.getName());
        mTextViewMagazineDate.setText(mSelectMagazine.getReleaseDateStr());
        mTextViewMagazineDescription.setText(mSelectMagazine.getDescription());
        // Buttons and progress are hidden here; updateMagazineButtons at the end decides what to
        // show.
        mTextViewMagazineDownloadBar.setVisibility(View.GONE);
        mProgressBarMagazineDownloadBar.setVisibility(View.GONE);
        mButtonMagazineLeft.setVisibility(View.INVISIBLE);
        mButtonMagazineRight.setVisibility(View.INVISIBLE);
        // One thumbnail is appended per sample page found on disk. Pages that are missing or fail
        // to decode three times are skipped.
        for (String filename : mSelectMagazine.getSamplePagesFilenames())
        {
        	file = getMagazineFile(mSelectMagazine.getUniqueId(), filename);
	        if (file.exists())
	        {
	            int countError = 0;
	            Bitmap bmp;
	            do 
	            {
	                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
	                countError++;
	            }
	            while (bmp == null && countError < 3);
	            if (bmp != null)
	            {
		            ImageView imageView = new ImageView(getContext());
		            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		            imageView.setImageBitmap(bmp);
			        int w = bmp.getWidth();
			        int h = bmp.getHeight();
			        // Pages taller than a quarter of the screen height are scaled down to that
			        // height, keeping their ratio. With a 1920-high screen the cap is 480, so a
			        // 1000x1600 page becomes 300x480. Shorter pages keep their pixel size.
			        if (bmp.getHeight() > screensizey / 4)
			        {
			        	w = (w * (screensizey / 4)) / h;
			        	h = screensizey / 4;
			        }
			        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
			        layoutParams.setMargins(5, 5, 5, 5);
		            mLinearLayoutMagazineSamplePages.addView(imageView, layoutParams);
	            }
	        }
        }
        // The panel is made visible only after its contents are filled, and updateMagazineButtons
        // then picks the buttons for the current file and download state.
        mViewMagazineDetail.setVisibility(View.VISIBLE);
        updateMagazineButtons();
	}

	/**
	 * A failure in any part cancels every part of that magazine's queue and removes the queue. The
	 * buttons are redrawn only if that magazine is the one open; the error alert is shown in every
	 * case.
	 */
	@Override
	public void onWebConnectorItemError(HKTWebConnectorItem item) 
	{
		for (ArrayList<HKTWebConnectorItem> queue : mDownloadFiles)
		{
			HKTWebConnectorItem connectorItem = queue.get(0);
			if (connectorItem.getConnectId() == item.getConnectId())
			{
				for (HKTWebConnectorItem ci : queue)
				{
					ci.cancel();
				}
				mDownloadFiles.remove(queue);
				break;
			}
		}
		if (mSelectMagazine != null && item.getConnectId() == mSelectMagazine.hashCode())
		{
			post(new Runnable()
			{
	            @Override
	            public void run() 
	            {
	            	updateMagazineButtons();
	            }
			});
		}
		final Context context = getContext();
		post(new Runnable()
		{
            @Override
            public void run() 
            {
        		AlertDialog.Builder alert = new AlertDialog.Builder(context);
        		alert.setTitle("Kiosco Digital");
        		alert.setMessage(getResources().getString(R.string.kioscoalert_errordownloadmagazine));
        		alert.setCancelable(false);
        		alert.setNeutralButton(R.string.alert_no, null);
        		alert.show();
            }
		});
	}

	/**
	 * Moves a magazine's download forward after a part completes. If another part follows, it is
	 * started; if this was the last part, all parts are joined, checked and moved into place. With
	 * 3 parts, index 1 finishing gives 2 < 3 and starts part 2; index 2 finishing gives 3 == 3 and
	 * the join runs.
	 */
	@Override
	public void onWebConnectorItemFinish(HKTWebConnectorItem item) 
	{
		for (ArrayList<HKTWebConnectorItem> queue : mDownloadFiles)
		{
			if (queue.get(0).getConnectId() != item.getConnectId())
			{
				continue;
			}
			int index = queue.indexOf(item);
			index++;
			HKTKioscoMagazines magazine = mKiosco.getMagazineFromHashCode(item.getConnectId());
			int count = queue.size();
			if (index == count)
			{
				OutputStream fileMagazineStream = null;
				InputStream filePartStream = null;
				// The parts are copied in order 0 to count-1 into "<uniqueId>.tmp" through an 8 KB
				// buffer, and each part file is deleted once it has been copied.
				File fileMagazine = getMagazineFile(magazine.getUniqueId(), String.format("%s.tmp", magazine.getUniqueId()));
				try
				{
					fileMagazineStream = new FileOutputStream(fileMagazine);
					for (int i = 0; i < count; i++)
					{
						File filePart = getMagazineFile(magazine.getUniqueId(), String.format("%s_%d.tmp", magazine.getUniqueId(), i));
						filePartStream = new FileInputStream(filePart);
						byte buffer[] = new byte [8192];
						int len;
						while ((len = filePartStream.read(buffer)) > 0)
						{
							fileMagazineStream.write(buffer, 0, len);
						}
						filePartStream.close();
						filePart.delete();
					}
					fileMagazineStream.close();
				}
				catch (Exception e)
				{
					// On any failure while joining, both streams are closed quietly, the queue is
					// dropped and an error alert is posted. The early return skips the button
					// redraw at the end.
					try
					{
						if (fileMagazineStream != null)
						{
							fileMagazineStream.close();
						}
					}
					catch (IOException ee)
					{
					}
					try
					{
						if (filePartStream != null)
						{
							filePartStream.close();
						}
					}
					catch (IOException ee)
					{
					}
					mDownloadFiles.remove(queue);
					final Context context = getContext();
					post(new Runnable()
					{
			            @Override
			            public void run() 
			            {
			        		AlertDialog.Builder alert = new AlertDialog.Builder(context);
			        		alert.setTitle("Kiosco Digital");
			        		alert.setMessage(getResources().getString(R.string.kioscoalert_errordownloadmagazine));
			        		alert.setCancelable(false);
			        		alert.setNeutralButton(R.string.alert_no, null);
			        		alert.show();
			            }
					});
					return;
				}
					
				//Comprobar MD5
				String md5 = HKTCalculateMD5.fileMD5(fileMagazine);
				// Chooses what the joined file is checked against and renamed to. With a store
				// product id it is the preview, and its version is saved under
				// "<uniqueId>-preview". Otherwise it is the full magazine, and its version is
				// saved under the unique id that the view button in updateMagazineButtons reads.
				String filename;
				String filemd5;
				String fileuid;
				int fileversion;
				if (magazine.getGoogleIAP().length() > 0)
				{
					filename = magazine.getPreview();
					filemd5 = magazine.getPreviewMD5();
					fileuid = String.format("%s-preview", magazine.getUniqueId());
					fileversion = magazine.getPreviewVersion();
				}
				else
				{
					filename = magazine.getFile();
					filemd5 = magazine.getFileMD5();
					fileuid = magazine.getUniqueId();
					fileversion = magazine.getFileVersion();
				}
				// The hash comparison ignores case, so the catalogue's hex digest may be in upper
				// or lower case.
				if (md5.compareToIgnoreCase(filemd5) == 0)
				{
					File finalFile = getMagazineFile(magazine.getUniqueId(), filename);
					// After a verified rename, the file's version is saved, so later catalogue
					// versions can be recognised as newer.
					fileMagazine.renameTo(finalFile);
					
					//Update OK
					SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(fileuid, fileversion);
	                editor.commit();
				}
				else
				{
					// A hash mismatch deletes the joined file, drops the queue and posts the error
					// alert.
					fileMagazine.delete();
					mDownloadFiles.remove(queue);
					final Context context = getContext();
					post(new Runnable()
					{
			            @Override
			            public void run() 
			            {
			        		AlertDialog.Builder alert = new AlertDialog.Builder(context);
			        		alert.setTitle("Kiosco Digital");
			        		alert.setMessage(getResources().getString(R.string.kioscoalert_errordownloadmagazine));
			        		alert.setCancelable(false);
			        		alert.setNeutralButton(R.string.alert_no, null);
			        		alert.show();
			            }
					});
					break;
				}
				// Success also removes the queue, so updateMagazineButtons finds no active
				// download and shows the file as present.
				mDownloadFiles.remove(queue);
				break;
			}
			else
			{
				HKTWebConnectorItem nextItem = queue.get(index);
				nextItem.start();
				break;
			}
		}
		// The open magazine's buttons are redrawn after any part completes, which covers the final
		// Delete and View state.
		if (mSelectMagazine != null && item.getConnectId() == mSelectMagazine.hashCode())
		{
			post(new Runnable()
			{
	            @Override
	            public void run() 
	            {
	            	updateMagazineButtons();
	            }
			});
		}
	}

	/**
	 * Updates the progress bar and rate text, but only for the magazine shown in the panel.
	 * Overall progress counts the finished parts plus the fraction of the current one: with 4
	 * parts, part index 1 at 50% gives (1 + 0.5) / 4 * 100 = 37.5, shown as 37.
	 */
	@Override
	public void onWebConnectorItemUpdateDownload(HKTWebConnectorItem item) 
	{
		if (mSelectMagazine != null && item.getConnectId() == mSelectMagazine.hashCode())
		{
			for (ArrayList<HKTWebConnectorItem> queue : mDownloadFiles)
			{
				HKTWebConnectorItem ci = queue.get(0);
				if (ci.getConnectId() == item.getConnectId())
				{
					int index = queue.indexOf(item);
					float percent = ((index + (item.getPercent() / 100.0f)) / queue.size()) * 100.0f;
					mProgressBarMagazineDownloadBar.setProgress((int)percent);
					final String str = getResources().getString(R.string.kiosco_downloadrate, (int)percent, (int)item.getDownloadRate());
					mTextViewMagazineDownloadBar.post(new Runnable()
					{
			            @Override
			            public void run() 
			            {
			    			mTextViewMagazineDownloadBar.setText(str);
			            }
					});
				}
			}
		}
	}

	@Override
	public void onWebConnectorItemUpdateUpload(HKTWebConnectorItem item) 
	{
	}
}
