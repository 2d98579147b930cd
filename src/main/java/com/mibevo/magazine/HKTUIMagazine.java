/*
 * Shows a magazine one page, or one pair of facing pages, at a time, scaled to fit the screen, and
 * lets the user pan, pinch-zoom and swipe to neighbouring pages or articles. The gesture listeners
 * change the translate and scale values in the current page view's HKTUILayoutParams.
 * updatePagesPosition then either clamps those values or creates the neighbouring page beside the
 * current one. When the gesture ends, animateIfNextPageExist either commits the move with
 * setMovePageAnimation or springs back with cancelMovePageAnimation. The mAnimation flag guards
 * all of this. setMagazine must run before any gesture or navigation, because it creates the first
 * page view.
 */
package com.mibevo.magazine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTPanGestureDetector;
import com.mibevo.hktkiosco.HKTArticle;
import com.mibevo.hktkiosco.HKTGroupArticle;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTObject;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUIButton;
import com.mibevo.hktkiosco.HKTUILayout;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.mibevo.hktkiosco.HKTUIPageDouble;
import com.mibevo.hktkiosco.HKTUIPageSingle;
import com.mibevo.hktkiosco.HKTUIVideoPlayer;
import com.khameleon.minjus.R;

import java.io.File;

/**
 * Also owns the background-music and page-turn MediaPlayers and coordinates the top bar, the index
 * bar and three mutually exclusive side panels.
 */
public class HKTUIMagazine extends ViewGroup
implements HKTUIButton.HKTUIButtonCallback,
		   HKTUIVideoPlayer.HKTUIVideoPlayerCallback {
	
	/**
	 * Gap in pixels between the current page and its neighbour; also how far the page must be
	 * dragged past its edge before the neighbour is created.
	 */
	private static final int kPAGES_SEPARATION = 30;
	
	/**
	 * Records which side panel to reopen when a tap brings the bars back.
	 */
	private static final int kSIDEBAR_NONE             = 0;
	private static final int kSIDEBAR_BOOKMARK         = 1;
	private static final int kSIDEBAR_SEARCH           = 2;
	private static final int kSIDEBAR_TABLEOFCONTENTS  = 3;
	
	private HKTMagazine mMagazine;
	private HKTPage     mCurrentPage;
	private HKTArticle  mCurrentArticle;
	private HKTGroupArticle mCurrentGroupArticle;
	private boolean     mDoublePage;	
	
	/**
	 * Read once when the view is built; all fitting, clamping and swipe math uses this size.
	 */
	private Point mScreenSize = HKTApplication.getScreenSize();
	/**
	 * Speed in pixels per millisecond, so any move across a full screen width takes 300 ms. For
	 * example, on a 1200 px wide screen the speed is 4 px/ms, and a 600 px snap lasts 150 ms.
	 */
	private final float mAnimationSpeed = mScreenSize.x / 300.0f;
	/**
	 * True while a snap animation runs; it blocks new pans, new pinches and a second animation.
	 */
	private boolean     mAnimation = false;
	private HKTUILayout mUICurrentPage = null;
	/**
	 * Non-null only while a neighbouring page has been dragged into view or is animating in.
	 */
	private HKTUILayout mUINextPage = null;
	/**
	 * Child index at which page views are inserted. It is 0, or 1 when a background image occupies
	 * index 0. Pages therefore draw above the background but below the bars and panels added in
	 * the constructor.
	 */
	private int mCreatePageIndex = 0;
	
	private MediaPlayer mBackgroundMusic = null;
	private MediaPlayer mPageSound = null;
	
	private int mSideBarShowing = kSIDEBAR_NONE; 
	/**
	 * Stays false for a gesture with no pan movement and no pinch; onPanEnd then treats the
	 * gesture as a tap.
	 */
	private Boolean mInterceptTouch = false;
	    
	/**
	 * Release speed from the pan detector beyond which a swipe commits the page change regardless
	 * of how far the neighbour has moved in.
	 */
	private static final float kTOUCHSPEED_CHANGEPAGE = 0.0007f;  
	
	private final ScaleGestureDetector mScaleDetector;
	private final HKTPanGestureDetector mPanDetector;    
	
	private HKTUIBarTop mBarTop;
	private HKTUIBarIndex mBarIndex;
	private HKTUIBookmark mUIBookmark;
	private HKTUISearch mUISearch;
	private HKTUITableOfContents mUITableOfContents;
	
	public HKTUIMagazine(Context context) {
		super(context);
		
		// Both detectors receive every touch event in onTouchEvent.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		mPanDetector = new HKTPanGestureDetector(context, new PanGestureListener());

		// Create UI Bars
		mBarTop = new HKTUIBarTop(getContext());
		HKTUILayoutParams barTopParams = new HKTUILayoutParams(
				0,
				0,
				mBarTop.getBarTopWidth(),
				mBarTop.getBarTopHeight());
		addView(mBarTop, barTopParams);
	    
		mBarIndex = new HKTUIBarIndex(getContext());
		// Anchored to the bottom edge of the screen.
		HKTUILayoutParams barIndexParams = new HKTUILayoutParams(
				0,
				mScreenSize.y - mBarIndex.getBarIndexHeight(),
				mBarIndex.getBarIndexWidth(), 
				mBarIndex.getBarIndexHeight());
		addView(mBarIndex, barIndexParams);
		
		mUIBookmark = new HKTUIBookmark(getContext());
		// All three side panels share this origin: x sits one pixel inside the right edge, and y
		// sits below the top bar plus 3% of the screen height.
		HKTUILayoutParams bookmarkParams = new HKTUILayoutParams(
				mScreenSize.x - 1,
				(int)(mBarTop.getBarTopHeight() + mScreenSize.y * 0.03f),
				mUIBookmark.getBarSideWidth(),
				mUIBookmark.getBarSideHeight());
		addView(mUIBookmark, bookmarkParams);

		mUISearch = new HKTUISearch(getContext());
		HKTUILayoutParams searchParams = new HKTUILayoutParams(
				mScreenSize.x - 1,
				(int)(mBarTop.getBarTopHeight() + mScreenSize.y * 0.03f),
				mUISearch.getBarSideWidth(),
				mUISearch.getBarSideHeight());
		addView(mUISearch, searchParams);

		mUITableOfContents = new HKTUITableOfContents(getContext());
		HKTUILayoutParams tableOfContentsParams = new HKTUILayoutParams(
				mScreenSize.x - 1,
				(int)(mBarTop.getBarTopHeight() + mScreenSize.y * 0.03f),
				mUITableOfContents.getBarSideWidth(),
				mUITableOfContents.getBarSideHeight());
		addView(mUITableOfContents, tableOfContentsParams);
	}

	/**
	 * singleEdition hides the top bar's close button; otherwise the button is shown.
	 */
	public void setMagazine(HKTMagazine magazine, Boolean singleEdition) {
		if (singleEdition)
			mBarTop.hideButtonClose();
		else
			mBarTop.showButtonClose();
		setMagazine(magazine);
	}
	
	public void setMagazine(HKTMagazine magazine) {
		mMagazine = magazine;
		
		setBackgroundColor(mMagazine.getBackgroundColor());
		if (mMagazine.getBackgroundImage() != null) {
			ImageView background = new ImageView(getContext());
			background.setImageBitmap(mMagazine.getBackgroundImage());
			background.setPadding(0, 0, 0, 0);
			background.setScaleType(ImageView.ScaleType.CENTER_CROP);
			HKTUILayoutParams backgroundParams = 
					new HKTUILayoutParams(0, 0, mScreenSize.x, mScreenSize.y);
			// Inserted at index 0 so that the image sits behind every other child.
			addView(background, 0, backgroundParams);
			mCreatePageIndex = 1;
		}
		
		// The audio bytes are copied out of the magazine file into a cache file only when that
		// file is missing. If MediaPlayer.create fails it returns null, and the magazine simply
		// has no music.
		if (mMagazine.getBackgroundMusicDataLength() > 0) {
			File file = magazine.getCacheFile("backgroundmusic.tmp");
			if (!file.exists()) {
				int len = mMagazine.getBackgroundMusicDataLength();
				int offset = mMagazine.getBackgroundMusicDataLocation();
				mMagazine.getFile().saveSubDataToFile(offset, len, file);
			}
			mBackgroundMusic = MediaPlayer.create(getContext(), Uri.fromFile(file));
			if (mBackgroundMusic != null) {
				mBackgroundMusic.setLooping(true);
				if (!mMagazine.getMuteSounds())
					mBackgroundMusic.start();
			}
		}
		
		// Prepared in the same way as the music, but it does not loop and only starts on a page
		// change.
		if (mMagazine.getPageSoundDataLength() > 0) {
			File file = magazine.getCacheFile("pagesound.tmp");
			if (!file.exists()) {
				int len = mMagazine.getPageSoundDataLength();
				int offset = mMagazine.getPageSoundDataLocation();
				mMagazine.getFile().saveSubDataToFile(offset, len, file);
			}
			mPageSound = MediaPlayer.create(getContext(), Uri.fromFile(file));
			if (mPageSound != null) {
				mPageSound.setLooping(false);
			}
		}

		// With no saved page, reading starts at the first page of the first article in the root
		// group.
		mCurrentPage = mMagazine.getCurrentPage();
		if (mCurrentPage != null) {
			mCurrentArticle = mCurrentPage.getArticle();
			mCurrentGroupArticle = mCurrentArticle.getGroupArticle();
		} else {
			mCurrentGroupArticle = mMagazine.getRootGroupArticle();
			mCurrentArticle = mCurrentGroupArticle.getArticles()[0];
			mCurrentPage = mCurrentArticle.getPages()[0];
		}
		mMagazine.setCurrentPage(mCurrentPage);
		
		// Single pages are used when screen and page have the same orientation. Example: a
		// 1280x800 screen with a 768x1024 portrait page gives double pages. Square sizes also fall
		// into the double case.
		if ((mScreenSize.x > mScreenSize.y) && (mCurrentPage.getWidth() > mCurrentPage.getHeight()) ||
			(mScreenSize.x < mScreenSize.y) && (mCurrentPage.getWidth() < mCurrentPage.getHeight()))
			mDoublePage = false;
		else
			mDoublePage = true;

		// Once this is null, every later use checks for it.
		if (!mMagazine.getShowIndexBar()) {
			removeView(mBarIndex);
			mBarIndex = null;
		}
		
		// Must follow the mDoublePage decision, which createAndAddPage reads.
		mUICurrentPage = createAndAddPage(mCurrentPage);
		
		if (mBarIndex != null)
			mBarIndex.setGroupArticle(mCurrentGroupArticle);
		mUIBookmark.setCurrentPage(mCurrentPage);
		mUISearch.setCurrentGroupArticle(mCurrentGroupArticle);
		mUITableOfContents.setCurrentGroupArticle(mCurrentGroupArticle);
	}

	public HKTMagazine getMagazine() {
		return mMagazine;
	}
	
	/**
	 * Builds the view for the page, or for the spread that contains it. It fits the view inside
	 * the screen with its aspect ratio kept, centres it, and inserts it at mCreatePageIndex. The
	 * view is tagged with the page that later becomes mCurrentPage.
	 */
	private HKTUILayout createAndAddPage(HKTPage page) {
		int index = 0;
		HKTPage pageLeft;
		HKTPage pageRight;
		HKTUILayout ret;
		HKTArticle article;
		
		if (mDoublePage) {
			article = page.getArticle();
			index = page.getPageArticleIndex();

			// Aligns index to the spread's left slot. Starting left, spreads are (0,1), (2,3), so
			// index 3 becomes 2. Starting right, the first page stands alone on the right: index 0
			// becomes -1, and index 1 or 2 becomes 1.
			if (article.getStartLeft())
				index -= index % 2;
			else
				index -= 1 - index % 2;
			
			// An index of -1 means the spread has no left page, and running past the end means it
			// has no right page.
			if (index >= 0)
				pageLeft = article.getPages()[index];
			else
				pageLeft = null;
			if ((index + 1) < article.getPages().length)
				pageRight = article.getPages()[index + 1];
			else
				pageRight = null;
			
			int width = 0;
			int height = 0;
			int w, h;
			float scale, scaleWidth, scaleHeight;
			
			// A missing side borrows the size of the present page, so the spread is always two
			// pages wide.
			w = pageLeft != null ? pageLeft.getWidth() : pageRight.getWidth();
			h = pageLeft != null ? pageLeft.getHeight() : pageRight.getHeight();
			
			width += w;
			height  = Math.max(height, h);
			
			w = pageRight != null ? pageRight.getWidth() : pageLeft.getWidth();
			h = pageRight != null ? pageRight.getHeight() : pageLeft.getHeight();

			width += w;
			height  = Math.max(height, h);
			
			// The smaller ratio makes the whole spread fit. Example: a 1536x1024 spread on a
			// 1280x800 screen gives 0.833 versus 0.781, so the scale is 0.781, the size is
			// 1200x800 and the position is x=40, y=0.
			scaleWidth = 1.0f * mScreenSize.x / width;
			scaleHeight = 1.0f * mScreenSize.y / height;
			if (scaleWidth > scaleHeight)
				scale = scaleHeight;
			else
				scale = scaleWidth;
			width = (int)(width * scale); 
			height = (int)(height * scale); 
			int x = (int) ((mScreenSize.x - width) / 2.0f);
			int y = (int) ((mScreenSize.y - height) / 2.0f);

			HKTUILayoutParams params = new HKTUILayoutParams(x, y, width, height);
			HKTUIPageDouble doublePage = new HKTUIPageDouble(getContext());
			addView(doublePage, mCreatePageIndex, params);
			doublePage.setPage(pageLeft, pageRight, this, this);		
			// The tag is the spread's first present page, so after a page change mCurrentPage is
			// that page, not necessarily the one requested.
			if (pageLeft == null)
				pageLeft = pageRight;
			doublePage.setTag(pageLeft);
			ret = doublePage;
		} else {
			float scaleWidth = 1.0f * mScreenSize.x / page.getWidth();
			float scaleHeight = 1.0f * mScreenSize.y / page.getHeight();
			float scale;
			if (scaleWidth > scaleHeight)
				scale = scaleHeight;
			else
				scale = scaleWidth;
			int width = (int)(page.getWidth() * scale); 
			int height = (int)(page.getHeight() * scale); 
			int x = (int) ((mScreenSize.x - width) / 2.0f);
			int y = (int) ((mScreenSize.y - height) / 2.0f);

			HKTUILayoutParams params = new HKTUILayoutParams(x, y, width, height);
			HKTUIPageSingle singlePage = new HKTUIPageSingle(getContext());
			addView(singlePage, mCreatePageIndex, params);
			singlePage.setPage(page, this, this);
			singlePage.setTag(page);
			ret = singlePage;
		}
        return ret;
	}
	
	/**
	 * Releases the page view's contents but does not remove the view; callers remove it
	 * separately. Null and other view types are ignored.
	 */
	private void freePage(HKTUILayout page) {
		if (page != null) {
			if (page instanceof HKTUIPageSingle) {
				((HKTUIPageSingle) page).freePage();
			} else if (page instanceof HKTUIPageDouble) {
				((HKTUIPageDouble) page).freePage();
			}
		}
	}
	
	/**
	 * In double mode it returns the left page of the next spread, two past the aligned index:
	 * starting right, index 2 aligns to 1 and gives page 3. It returns null at the article's end.
	 */
	private HKTPage getNextPageAvailable() {
        HKTPage page = null;
        
		int index = mCurrentPage.getPageArticleIndex();
		if (mDoublePage) {
			if (mCurrentArticle.getStartLeft()) {
				index -= index % 2;
			} else {
				index -= 1 - index % 2;
			}
			
			if (mCurrentArticle.getPages().length > index + 2)
				page = mCurrentArticle.getPages()[index + 2];
		} else {
			if (mCurrentArticle.getPages().length > index + 1)
				page = mCurrentArticle.getPages()[index + 1];
		}
		
		return page;
	}

	private HKTPage getPrevPageAvailable() {
        HKTPage page = null;
        
		int index = mCurrentPage.getPageArticleIndex();
		if (mDoublePage) {
			if (mCurrentArticle.getStartLeft()) {
				index -= index % 2;
			} else {
				index -= 1 - index % 2;
			}
			// Starting right, aligned index 1 steps back to page 0, which createAndAddPage shows
			// as a right-only spread. Aligned 0 or -1 gives null.
			if (index > 1)
				page = mCurrentArticle.getPages()[index - 2];
			else if (index == 1)
				page = mCurrentArticle.getPages()[0];
		} else {
			if (index > 0)
				page = mCurrentArticle.getPages()[index - 1];
		}
		
		return page;
	}
	
	/**
	 * Looks only within the current group and returns the next article's first page; null after
	 * the last article.
	 */
	private HKTPage getNextArticleAvailable() {
        HKTPage page = null;
        
        int index = mCurrentArticle.getArticleGroupArticleIndex();
        if (mCurrentGroupArticle.getArticles().length > index + 1) {
        	HKTArticle article = mCurrentGroupArticle.getArticles()[index + 1];
        	page = article.getPages()[0];
        }
        
		return page;
	}

	/**
	 * Always lands on the first page of the previous article, not its last page.
	 */
	private HKTPage getPrevArticleAvailable() {
        HKTPage page = null;
        
        int index = mCurrentArticle.getArticleGroupArticleIndex();
        if (index > 0) {
        	HKTArticle article = mCurrentGroupArticle.getArticles()[index - 1];
        	page = article.getPages()[0];
        }
        
		return page;
	}
		
	/**
	 * In an article with horizontal pages, pages are tried first. The previous article is used
	 * only when no page is available and the group lays its articles out horizontally. The other
	 * three directions follow the same pattern.
	 */
	private HKTPage getPageOnLeft() {
		HKTPage page = null;
		
		if (!mCurrentArticle.getPagesVertical()) {
			page = getPrevPageAvailable();
			if (page != null)
				return page;
		}
		
		if (mCurrentGroupArticle.getArticlesHorizontal())
			page = getPrevArticleAvailable(); 
		
		return page;
	}
		
	private HKTPage getPageOnRight() {
		HKTPage page = null;
		
		if (!mCurrentArticle.getPagesVertical()) {
			page = getNextPageAvailable();
			if (page != null)
				return page;
		}
		
		if (mCurrentGroupArticle.getArticlesHorizontal())
			page = getNextArticleAvailable(); 
		
		return page;
	}

	/**
	 * Same as the left and right lookups, but with the vertical and horizontal roles swapped.
	 */
	private HKTPage getPageOnTop() {
		HKTPage page = null;
		
		if (mCurrentArticle.getPagesVertical()) {
			page = getPrevPageAvailable();
			if (page != null)
				return page;
		}
		
		if (!mCurrentGroupArticle.getArticlesHorizontal())
			page = getPrevArticleAvailable(); 
		
		return page;
	}
	
	private HKTPage getPageOnBottom() {
		HKTPage page = null;
		
		if (mCurrentArticle.getPagesVertical()) {
			page = getNextPageAvailable();
			if (page != null)
				return page;
		}

		
		if (!mCurrentGroupArticle.getArticlesHorizontal())
			page = getNextArticleAvailable(); 
		
		return page;
	}
	
	/**
	 * Springs the current page back into its allowed range, which on each axis is
	 * [-screen*(scale-1), 0]. At scale 1 that range is exactly 0; at scale 2 on a 1000 px width it
	 * is [-1000, 0]. Any neighbour gets the same animation and is discarded at the end.
	 */
	private void cancelMovePageAnimation() {
		final HKTUILayoutParams params = (HKTUILayoutParams) mUICurrentPage.getLayoutParams();
		if (!mAnimation) {
			mAnimation = true;
			float dx = 0;
			float dy = 0; 
			
			if (params.translateX > 0)
				dx = -params.translateX;
			if (params.translateX < - mScreenSize.x * (params.scale - 1))
				dx = - mScreenSize.x * (params.scale - 1) - params.translateX;
			if (params.translateY > 0)
				dy = -params.translateY;
			if (params.translateY < -mScreenSize.y * (params.scale - 1))
				dy = -mScreenSize.y * (params.scale - 1) - params.translateY;
			
			final float finalTranslateX = params.translateX + dx; 
			final float finalTranslateY = params.translateY + dy; 
			
			// The animation moves only the drawn image. setFillAfter holds the final frame until
			// the real params are written and a layout is requested, which prevents a jump back.
			TranslateAnimation anim = new TranslateAnimation(0, dx, 0, dy);
			float dist = (float)Math.hypot(dx, dy);
			if (dist > 0) {
				int animTime = (int)(dist / mAnimationSpeed);
				anim.setDuration(animTime);
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						if (mUINextPage != null) {
							// The view is hidden at once and removed later on the message loop,
							// not from inside the animation callback.
							final View viewToRemove = mUINextPage;
							viewToRemove.setVisibility(View.INVISIBLE);
							post(new Runnable() {
								public void run() {
									removeView(viewToRemove);
								}
							});
							freePage(mUINextPage);
							mUINextPage = null;
						}					
					    mUICurrentPage.clearAnimation();
					    params.translateX = finalTranslateX;
					    params.translateY = finalTranslateY;
					    requestLayout();
					    mAnimation = false;
					}
				});
				mUICurrentPage.clearAnimation();
				if (mUINextPage != null)
					mUINextPage.clearAnimation();
				mUICurrentPage.startAnimation(anim);
				if (mUINextPage != null)
					mUINextPage.startAnimation(anim);
			} else {
				if (mUINextPage != null) {
					mUINextPage.clearAnimation();
					removeView(mUINextPage);
					freePage(mUINextPage);
					mUINextPage = null;
				}
				mAnimation = false;
			}
		}
	}
	
	/**
	 * Requires mUINextPage to be non-null. It slides both views by the neighbour's negative offset
	 * so the neighbour lands at 0,0. At the end the neighbour becomes the current page, the model
	 * and panels are synced, and zoom is reset.
	 */
	private void setMovePageAnimation() {
		HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams(); 
		if (!mAnimation) {
			mAnimation = true;
			float dx = -nextPageParams.translateX; 
			float dy = -nextPageParams.translateY; 
			TranslateAnimation anim = new TranslateAnimation(0, dx, 0, dy);
			float dist = (float)Math.hypot(dx, dy);
			int animTime = (int)(dist / mAnimationSpeed);
			anim.setDuration(animTime);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mUICurrentPage.clearAnimation();
					mUINextPage.clearAnimation();
					final View viewToRemove = mUICurrentPage;
					viewToRemove.setVisibility(View.INVISIBLE);
					post(new Runnable() {
						public void run() {
							removeView(viewToRemove);
						}
					});
					freePage(mUICurrentPage);
					mUICurrentPage = mUINextPage;
					// The tag holds the HKTPage set by createAndAddPage.
					mCurrentPage = (HKTPage) mUICurrentPage.getTag();
					mCurrentArticle = mCurrentPage.getArticle();
					mCurrentGroupArticle = mCurrentArticle.getGroupArticle();
			        mMagazine.setCurrentPage(mCurrentPage);
			        
					if (mBarIndex != null)
						mBarIndex.setGroupArticle(mCurrentGroupArticle);
					mUINextPage = null;
					mUIBookmark.setCurrentPage(mCurrentPage);
					mUISearch.setCurrentGroupArticle(mCurrentGroupArticle);
					mUITableOfContents.setCurrentGroupArticle(mCurrentGroupArticle);
					
					HKTUILayoutParams params = (HKTUILayoutParams) mUICurrentPage.getLayoutParams();
					params.translateX = 0;
					params.translateY = 0;
					params.scale = 1;
					
					// With translate 0 and scale 1 no bound is crossed, so this only requests a
					// layout.
					updatePagesPosition();
					mAnimation = false;
				}
			});
			mUICurrentPage.clearAnimation();
			mUINextPage.clearAnimation();
			mUICurrentPage.startAnimation(anim);
			mUINextPage.startAnimation(anim);
				
			if (mPageSound != null && !mMagazine.getMuteSounds())
				mPageSound.start();
		}
	}

	/**
	 * For each edge where the current page overshoots its range, this clamps the page or adds a
	 * neighbour. It clamps when no page lies that way or when a neighbour for another direction
	 * already exists. It adds a neighbour once the overshoot exceeds kPAGES_SEPARATION, no
	 * neighbour exists yet and no pinch is running. Any neighbour is then kept beside the current
	 * page.
	 */
	private void updatePagesPosition() {
		HKTUILayoutParams params = (HKTUILayoutParams)mUICurrentPage.getLayoutParams();

		if (params.translateX > 0) {
			HKTPage page = getPageOnLeft();
			if (page == null || (mUINextPage != null && mUINextPage.getTag() != page)) {
				params.translateX = 0;
			} else if ((mUINextPage == null) && !mScaleDetector.isInProgress() && (params.translateX > kPAGES_SEPARATION)) {
				// Example on a 1000 px wide screen: dragging to translateX 40 places the left page
				// at 40-1000-30 = -990.
				mUINextPage = createAndAddPage(page);
				HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams(); 
				nextPageParams.translateX = params.translateX - mScreenSize.x - kPAGES_SEPARATION;
				nextPageParams.translateY = 0;
			}
		}
		
		if (params.translateX < - mScreenSize.x * (params.scale - 1)) {
			HKTPage page = getPageOnRight();
			if (page == null || (mUINextPage != null && mUINextPage.getTag() != page)) {
				params.translateX = - mScreenSize.x * (params.scale - 1);
			} else if ((mUINextPage == null) && !mScaleDetector.isInProgress() && (params.translateX < - mScreenSize.x * (params.scale - 1) - kPAGES_SEPARATION)) {
				mUINextPage = createAndAddPage(page);
				HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams(); 
				// The right neighbour starts after the current page's scaled width. Example: scale
				// 2, translateX -1040 and width 1000 give -1040+2000+30 = 990.
				nextPageParams.translateX = params.translateX + mScreenSize.x * params.scale + kPAGES_SEPARATION;
				nextPageParams.translateY = 0;
			}
		}

		if (params.translateY > 0) {
			HKTPage page = getPageOnTop();
			if (page == null || (mUINextPage != null && mUINextPage.getTag() != page)) {
				params.translateY = 0;
			} else if ((mUINextPage == null) && !mScaleDetector.isInProgress() && params.translateY > kPAGES_SEPARATION) {
				mUINextPage = createAndAddPage(page);
				HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams(); 
				nextPageParams.translateX = 0;
				nextPageParams.translateY = params.translateY - mScreenSize.y - kPAGES_SEPARATION;
			}
		}

		if (params.translateY < - mScreenSize.y * (params.scale - 1)) {
			HKTPage page = getPageOnBottom();
			if (page == null || (mUINextPage != null && mUINextPage.getTag() != page)) {
				params.translateY = - mScreenSize.y * (params.scale - 1);
			} else if ((mUINextPage == null) && !mScaleDetector.isInProgress() && (params.translateY < - mScreenSize.y * (params.scale - 1) - kPAGES_SEPARATION)) {
				mUINextPage = createAndAddPage(page);
				HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams(); 
				nextPageParams.translateX = 0;
				nextPageParams.translateY = params.translateY + mScreenSize.y * params.scale + kPAGES_SEPARATION;
			}
		}
			
		// The sign of the neighbour's offset shows which side it sits on. A left or top neighbour
		// subtracts the unscaled screen size, because it is drawn at scale 1.
		if (mUINextPage != null) {
			HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams(); 
			if (nextPageParams.translateX != 0) {
				if (nextPageParams.translateX > 0) {
					nextPageParams.translateX = params.translateX + mScreenSize.x * params.scale + kPAGES_SEPARATION;
				} else {
					nextPageParams.translateX = params.translateX - mScreenSize.x - kPAGES_SEPARATION;
				}
			}
			if (nextPageParams.translateY != 0) {
				if (nextPageParams.translateY > 0) {
					nextPageParams.translateY = params.translateY + mScreenSize.y * params.scale + kPAGES_SEPARATION;
				} else {
					nextPageParams.translateY = params.translateY - mScreenSize.y - kPAGES_SEPARATION;
				}
			}
		}

		requestLayout();
	}

	/**
	 * Decides between commit and revert at gesture end. For a neighbour on the right, a leftward
	 * release faster than the threshold commits, as does a neighbour less than half a screen away.
	 * Example on a 1000 px screen: 400 commits, while 700 with a slow release reverts. With no
	 * neighbour, the page is only clamped.
	 */
	private void animateIfNextPageExist(float speedX, float speedY) {
		if (mUINextPage != null) {
			HKTUILayoutParams nextPageParams = (HKTUILayoutParams) mUINextPage.getLayoutParams();
			if (nextPageParams.translateX > 0) {
				if (speedX < -kTOUCHSPEED_CHANGEPAGE) {
					setMovePageAnimation();
				} else {
					if (nextPageParams.translateX < mScreenSize.x / 2) {
						setMovePageAnimation();
					} else {
						cancelMovePageAnimation();
					}
				}
			} else if (nextPageParams.translateX < 0) {
				if (speedX > kTOUCHSPEED_CHANGEPAGE) {
					setMovePageAnimation();
				} else {
					if (nextPageParams.translateX > -mScreenSize.x / 2) {
						setMovePageAnimation();
					} else {
						cancelMovePageAnimation();
					}
				}
			} else if (nextPageParams.translateY > 0) {
				if (speedY < -kTOUCHSPEED_CHANGEPAGE) {
					setMovePageAnimation();
				} else {
					if (nextPageParams.translateY < mScreenSize.y / 2) {
						setMovePageAnimation();
					} else {
						cancelMovePageAnimation();
					}
				}
			} else if (nextPageParams.translateY < 0) {
				if (speedY > kTOUCHSPEED_CHANGEPAGE) {
					setMovePageAnimation();
				} else {
					if (nextPageParams.translateY > -mScreenSize.y / 2) {
						setMovePageAnimation();
					} else {
						cancelMovePageAnimation();
					}
				}
			}
		} else {
			cancelMovePageAnimation();
		}		
	}
	
	public void gotoHomePage() {
		gotoPage(mMagazine.getHomePage());
	}
		
	/**
	 * Jumps without any slide. Both page views are discarded, the target is built at translate 0
	 * and scale 1, the model and panels are synced, and the page sound plays. mAnimation is
	 * cleared, so any running animation is abandoned.
	 */
	public void gotoPage(HKTPage page) {
		if (mUICurrentPage != null) {
			mUICurrentPage.clearAnimation();
			removeView(mUICurrentPage);
			freePage(mUICurrentPage);
			mUICurrentPage = null;
		}
		if (mUINextPage != null) {
			mUINextPage.clearAnimation();
			removeView(mUINextPage);
			freePage(mUINextPage);
			mUINextPage = null;
		}

	    HKTUILayout gotoPage = createAndAddPage(page);
	    HKTUILayoutParams gotoPageParams = (HKTUILayoutParams) gotoPage.getLayoutParams();
	    gotoPageParams.translateX = 0;
	    gotoPageParams.translateY = 0;
	    gotoPageParams.scale = 1;

	    mUICurrentPage = gotoPage;
	    mUINextPage = null;
	    // In double mode the tag may be the spread's other page, so mCurrentPage can differ from
	    // the page argument.
	    mCurrentPage = (HKTPage) mUICurrentPage.getTag();
		mCurrentArticle = mCurrentPage.getArticle();
		mCurrentGroupArticle = mCurrentArticle.getGroupArticle();
	    mMagazine.setCurrentPage(mCurrentPage);

		if (mBarIndex != null)
			mBarIndex.setGroupArticle(mCurrentGroupArticle);
		mUIBookmark.setCurrentPage(mCurrentPage);
		mUISearch.setCurrentGroupArticle(mCurrentGroupArticle);
		mUITableOfContents.setCurrentGroupArticle(mCurrentGroupArticle);

		if (mPageSound != null && !mMagazine.getMuteSounds())
			mPageSound.start();
		
		updatePagesPosition();
		mAnimation = false;
	}
	
	/**
	 * Does nothing unless the context is an Activity.
	 */
	public void closeMagazine() {
	    Context activity = getContext();
		if (activity instanceof Activity) {
			freePage(mUICurrentPage);
			freePage(mUINextPage);
			HKTMagazine.clearCurrentMagazine();
			((Activity)activity).finish();
		}
	}

	/**
	 * Index -1 with the library flag off opens the magazine info; showIcon and showVideo send
	 * identical extras.
	 */
	public void showMagazineInfo() {
		Intent intent = new Intent(getContext(), MediaActivity.class);
		intent.putExtra("MEDIACTIVITY_LIBRARY", false);
		intent.putExtra("MEDIACTIVITY_INDEX",   -1);
		getContext().startActivity(intent);
	}

	public void showIcon(int iconIndex) {
		Intent intent = new Intent(getContext(), MediaActivity.class);
		intent.putExtra("MEDIACTIVITY_LIBRARY", true);
		intent.putExtra("MEDIACTIVITY_INDEX",   iconIndex);
		getContext().startActivity(intent);
	}
	
	public void showVideo(int videoIndex) {
		Intent intent = new Intent(getContext(), MediaActivity.class);
		intent.putExtra("MEDIACTIVITY_LIBRARY", true);
		intent.putExtra("MEDIACTIVITY_INDEX",   videoIndex);
		getContext().startActivity(intent);
	}

	/**
	 * Depth-first search that compares tags by reference. ret keeps a child only when the loop
	 * breaks; otherwise it is reset to null, so no match returns null.
	 */
	private View getViewByTag(ViewGroup vg, Object tag) {
		View ret = null;
		int count = vg.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = vg.getChildAt(i);
			ret = child;
			if (child.getTag() == tag) {
				break;
			} else if (child instanceof ViewGroup) {
				View viewSearch = getViewByTag((ViewGroup)child, tag);
				if (viewSearch != null) {
					ret = viewSearch;
					break;
				}
			}
			ret = null;
		}
		return ret;
	}
	
	public View getViewByTag(Object tag) {
		return getViewByTag(this, tag);
	}

	/**
	 * No-op when no music was loaded or after onDetachedFromWindow has released the player.
	 */
	public void playBackgroundMusic() {
		if (mBackgroundMusic != null)
			mBackgroundMusic.start();
	}
	
	public void pauseBackgroundMusic() {
		if (mBackgroundMusic != null)
			mBackgroundMusic.pause();
	}
	
	/**
	 * Checks the panels in a fixed order: bookmark, then search, then table of contents.
	 */
	public void updateSideBarShowing() {
		if (mUIBookmark.isVisible())
			mSideBarShowing = kSIDEBAR_BOOKMARK;
		else if (mUISearch.isVisible())
			mSideBarShowing = kSIDEBAR_SEARCH;
		else if (mUITableOfContents.isVisible())
			mSideBarShowing = kSIDEBAR_TABLEOFCONTENTS;
		else
			mSideBarShowing = kSIDEBAR_NONE;
	}
	
	/**
	 * Ignored while any panel is animating. Opening one panel hides the other two, so at most one
	 * panel stays open.
	 */
	public void toggleUIBookmark() {
		if (!mUIBookmark.isAnimating() && !mUISearch.isAnimating() && !mUITableOfContents.isAnimating()) {
			if (mUIBookmark.isVisible()) {
				mUIBookmark.hideView(this);
			} else {
				mUIBookmark.showView(this);
				mUISearch.hideView(this);
				mUITableOfContents.hideView(this);
			}
			updateSideBarShowing();
		}
	}
	
	public void toggleUISearch() {
		if (!mUIBookmark.isAnimating() && !mUISearch.isAnimating() && !mUITableOfContents.isAnimating()) {
			if (mUISearch.isVisible()) {
				mUISearch.hideView(this);
			} else {
				mUIBookmark.hideView(this);
				mUISearch.showView(this);
				mUITableOfContents.hideView(this);
			}
			updateSideBarShowing();
		}
	}

	public void toggleUITableOfContents() {
		if (!mUIBookmark.isAnimating() && !mUISearch.isAnimating() && !mUITableOfContents.isAnimating()) {
			if (mUITableOfContents.isVisible()) {
				mUITableOfContents.hideView(this);
			} else {
				mUIBookmark.hideView(this);
				mUISearch.hideView(this);
				mUITableOfContents.showView(this);
			}
			updateSideBarShowing();
		}
	}

	/**
	 * Always consumes the event so that every later event in the gesture reaches the detectors.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		mPanDetector.onTouchEvent(e);
		mScaleDetector.onTouchEvent(e);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Players are nulled after release so that later play or pause calls do nothing.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (mUICurrentPage != null)
			mUICurrentPage.clearAnimation();
		if (mUINextPage != null)
			mUINextPage.clearAnimation();
		if (mBackgroundMusic != null) {
			mBackgroundMusic.release();
			mBackgroundMusic = null;
		}
		if (mPageSound != null) {
			mPageSound.release();
			mPageSound = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Each child is measured without constraints and placed at its HKTUILayoutParams rectangle
	 * after translation and scaling. Every child must therefore carry HKTUILayoutParams, or the
	 * cast fails.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    final int count = getChildCount();
	    for (int i = 0; i < count; i++) {
	        final View child = getChildAt(i);
	        HKTUILayoutParams params = (HKTUILayoutParams) child.getLayoutParams();
	        child.measure(View.MeasureSpec.UNSPECIFIED, 
	        		      View.MeasureSpec.UNSPECIFIED);
	        child.layout(params.getTransformedLeft(), 
	        			 params.getTransformedTop(), 
	        			 params.getTransformedRight(), 
	        			 params.getTransformedBottom());
	    }
	}
	
	/**
	 * Background music pauses during video playback and resumes afterwards unless sounds are
	 * muted.
	 */
	@Override
	public void onUIVideoPlayerStartPlaying() {
		pauseBackgroundMusic();
	}

	@Override
	public void onUIVideoPlayerStopPlaying() {
		if (!mMagazine.getMuteSounds())
			playBackgroundMusic();
	}

	@Override
	public int onUIVideoPlayerGetPlayIcon() {
		return R.drawable.icon_play;
	}

	@Override
	public int onUIVideoPlayerGetPauseIcon() {
		return R.drawable.icon_pause;
	}

	/**
	 * Button actions on page views are routed to this view's navigation and media methods.
	 */
	@Override
	public void onUIButtonGotoPage(HKTPage page) {
		gotoPage(page);
	}

	@Override
	public void onUIButtonShowIcon(int iconIndex) {
		showIcon(iconIndex);
	}

	@Override
	public void onUIButtonShowVideo(int videoIndex) {
		showVideo(videoIndex);
	}

	@Override
	public View onUIButtonGetViewByTag(HKTObject obj) {
		return getViewByTag(obj);
	}

	//=================================================================
	// makes the magazine respond to pan gestures
	private class PanGestureListener 
	implements HKTPanGestureDetector.OnPanGestureListener {

		/**
		 * Refuses to start a pan while a snap animation runs, and resets the tap flag for the new
		 * gesture.
		 */
		@Override
		public boolean onPanStart() {
			boolean ret = false;
			if (!mAnimation) { 
				mInterceptTouch = false;
				ret = true;
			}
			return ret;
		}

		/**
		 * Drag deltas accumulate in the current page's translation; updatePagesPosition then
		 * clamps it or brings in a neighbour.
		 */
		@Override
		public boolean onPan(HKTPanGestureDetector detector) {
		    HKTUILayoutParams params = (HKTUILayoutParams) mUICurrentPage.getLayoutParams();
		    params.translateX += detector.getDeltaX();
		    params.translateY += detector.getDeltaY();
			mInterceptTouch = true;
		    updatePagesPosition();
		    return true;
		}

		/**
		 * The drag is resolved first. If there was no movement, the gesture counts as a tap: it
		 * toggles the top bar, and the index bar and remembered side panel follow it. Hiding
		 * closes all three panels, but mSideBarShowing keeps its value.
		 */
		@Override
		public void onPanEnd(HKTPanGestureDetector detector) {
			animateIfNextPageExist(detector.getSpeedX(), detector.getSpeedY());
			if (!mInterceptTouch) {
				mBarTop.toggleView(HKTUIMagazine.this);
				if (mBarTop.isVisible()) {
					if (mBarIndex != null)
						mBarIndex.showView(HKTUIMagazine.this);
					if (mSideBarShowing == kSIDEBAR_BOOKMARK)
						mUIBookmark.showView(HKTUIMagazine.this);
					else if (mSideBarShowing == kSIDEBAR_SEARCH)
						mUISearch.showView(HKTUIMagazine.this);
					else if (mSideBarShowing == kSIDEBAR_TABLEOFCONTENTS)
						mUITableOfContents.showView(HKTUIMagazine.this);
				} else {
					if (mBarIndex != null)
						mBarIndex.hideView(HKTUIMagazine.this);
					mUIBookmark.hideView(HKTUIMagazine.this);
					mUISearch.hideView(HKTUIMagazine.this);
					mUITableOfContents.hideView(HKTUIMagazine.this);
				}
			}
		}
	}
	    
	// makes the magazine respond to scale gestures
	private class ScaleGestureListener 
		implements ScaleGestureDetector.OnScaleGestureListener {	
		
	   /**
	    * Zooms around the fingers' focus point so that the content under them stays put. The scale
	    * is clamped to [1, page max zoom]. Example: translateX 0, focus 500 and scale going from 1
	    * to 2 give 500 - 500*2 = -500.
	    */
	   @Override	    
	   public boolean onScale(ScaleGestureDetector detector) {
		   HKTUILayoutParams params = (HKTUILayoutParams) mUICurrentPage.getLayoutParams();
		   float centerX = detector.getFocusX();
		   float centerY = detector.getFocusY();
		   float oldScale = params.scale;
		   // A pinch is no tap.
		   mInterceptTouch = true;
		   params.scale = params.scale * detector.getScaleFactor();
		   HKTPage page = (HKTPage)mUICurrentPage.getTag(); 
		   params.scale = Math.max(1.0f, Math.min(params.scale, page.getMaxZoom()));
		   params.translateX = centerX - ((centerX - params.translateX) * params.scale / oldScale);
		   params.translateY = centerY - ((centerY - params.translateY) * params.scale / oldScale);
		   updatePagesPosition();	        
		   return true;
	   }
	
       @Override
	   public boolean onScaleBegin(ScaleGestureDetector detector) {
	       // A pinch cannot start while a neighbour is visible or a snap is running.
	       return (mUINextPage == null && !mAnimation);
	   }
	
       @Override
	   public void onScaleEnd(ScaleGestureDetector detector) {
		   // Speed 0 makes the decision depend on position alone. Since no neighbour is created
		   // during a pinch, this usually springs the page back inside its range.
		   animateIfNextPageExist(0, 0);
	   }
	}
}
