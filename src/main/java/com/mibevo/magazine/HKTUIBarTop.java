/*
 * Builds the reader's translucent top toolbar. Its height comes from the screen size, and it holds
 * one button for each feature the current magazine turns on, placed from right to left. Each
 * button's click walks up the view parents to the enclosing HKTUIMagazine and forwards the action
 * to it. The sound button also keeps mMute in step with the magazine's mute setting. showView and
 * hideView slide the bar in or out with a translate animation, guarded by mVisible and mAnimating.
 * When the animation ends they write the final offset into the layout params and ask the magazine
 * to lay out again.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTUILayout;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.khameleon.minjus.R;

public class HKTUIBarTop extends HKTUILayout {
	/**
	 * Slide duration in milliseconds, used by both showView and hideView.
	 */
	private static final int kANIMATION_DURATION = 500;
	/**
	 * The bar's height is capped so that this many icons plus one spare slot fit across the screen
	 * width.
	 */
	private static final float kICONS_COUNT = 8.f;
	
	/**
	 * Target state of the bar. It flips as soon as a show or hide starts, not when the animation
	 * ends.
	 */
	private Boolean mVisible;
	private Boolean mMute;
	private final int mWidth;
	private final int mHeight;
	private final int mIconSize;
	private final int mIconSeparation;
	/**
	 * True while a slide animation runs. showView and hideView ignore calls until onAnimationEnd
	 * resets it, so slides never overlap.
	 */
	private Boolean mAnimating;
	
	private ImageButton mButtonLogo;
	private Button mButtonClose;
	private Button mButtonInfo;
	private Button mButtonSearch;
	private Button mButtonBookmark;
	private Button mButtonSound;
	private Button mButtonTableOfContents;
	private Button mButtonHome;
	
	public HKTUIBarTop(Context context) {
		super(context);
		
		final HKTMagazine magazine = HKTMagazine.currentMagazine();
		
		mVisible = true;
		mMute = magazine.getMuteSounds();
		
		// Derives the bar height, icon size and gap. Example: a 1080x1920 screen gives height 115
		// (6% of 1920), and 115*9=1035 fits in 1080, so it is kept. That yields icon 86 and
		// separation (115-86)/2=14. On a 480-wide screen, 115*9 exceeds 480, so the height becomes
		// 480/9=53.
		Point size = HKTApplication.getScreenSize();
		mWidth = size.x;
		int height = (int)(size.y * .06f);
		if (height * (HKTUIBarTop.kICONS_COUNT + 1) > mWidth)
			height = (int)(mWidth / (HKTUIBarTop.kICONS_COUNT + 1));
		// Floor of 36 pixels, applied after the width cap, so on very narrow screens the floor
		// wins over the fit.
		if (height < 36)
			height = 36;
		mHeight = height;
		// Icons take 75% of the bar height. The leftover is split evenly above and below, and the
		// same gap is used between icons.
		mIconSize = (int)(mHeight * .75f);
		mIconSeparation = (mHeight - mIconSize) / 2;
		mAnimating = false;
		
		setBackgroundColor(Color.BLACK);
		// 80% opacity (204 of 255) on the black background.
		getBackground().setAlpha(255 * 8 / 10);
		
		// The logo button is created only when the magazine has a logo image. It sits alone at the
		// left edge, and clicking it opens getLogoLink in whatever activity handles ACTION_VIEW
		// for that URI.
		if (magazine.getLogoImage() != null) {
			HKTUILayoutParams logoParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonLogo = new ImageButton(getContext());
			mButtonLogo.setPadding(0, 0, 0, 0);
			mButtonLogo.setBackgroundColor(Color.TRANSPARENT);
			mButtonLogo.setImageBitmap(magazine.getLogoImage());
			mButtonLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			mButtonLogo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(magazine.getLogoLink()));
					getContext().startActivity(browserIntent);
				}
			});
			addView(mButtonLogo, logoParams);
		}
		
		// The close button is always created, so arrangeIcons can read its visibility without a
		// null check. Every other button stays null when its feature is off.
		HKTUILayoutParams closeParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
		mButtonClose = new Button(getContext());
		mButtonClose.setBackgroundColor(Color.TRANSPARENT);
		mButtonClose.setBackgroundResource(R.drawable.icon_close);
		mButtonClose.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				HKTUIMagazine uiMagazine = getUIMagazine();
				if (uiMagazine != null)
					uiMagazine.closeMagazine();
			}
		});
		addView(mButtonClose, closeParams);

		if (magazine.getAboutImage() != null) {
			HKTUILayoutParams infoParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonInfo = new Button(getContext());
			mButtonInfo.setBackgroundColor(Color.TRANSPARENT);
			mButtonInfo.setBackgroundResource(R.drawable.icon_info);
			mButtonInfo.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					HKTUIMagazine uiMagazine = getUIMagazine();
					if (uiMagazine != null)
						uiMagazine.showMagazineInfo();
				}
			});
			addView(mButtonInfo, infoParams);
		}

		if (magazine.getShowSearch()) {
			HKTUILayoutParams searchParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonSearch = new Button(getContext());
			mButtonSearch.setBackgroundColor(Color.TRANSPARENT);
			mButtonSearch.setBackgroundResource(R.drawable.icon_search);
			mButtonSearch.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					HKTUIMagazine uiMagazine = getUIMagazine();
					if (uiMagazine != null)
						uiMagazine.toggleUISearch();
				}
			});
			addView(mButtonSearch, searchParams);
		}

		if (magazine.getShowBookmark()) {
			HKTUILayoutParams bookmarkParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonBookmark = new Button(getContext());
			mButtonBookmark.setBackgroundColor(Color.TRANSPARENT);
			mButtonBookmark.setBackgroundResource(R.drawable.icon_bookmark);
			mButtonBookmark.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					HKTUIMagazine uiMagazine = getUIMagazine();
					if (uiMagazine != null)
						uiMagazine.toggleUIBookmark();
				}
			});
			addView(mButtonBookmark, bookmarkParams);
		}

		if (magazine.getShowSoundMute()) {
			HKTUILayoutParams soundParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonSound = new Button(getContext());
			mButtonSound.setBackgroundColor(Color.TRANSPARENT);
			// The initial icon reflects the mute flag read from the magazine in the constructor.
			mButtonSound.setBackgroundResource(mMute ? R.drawable.icon_mute : R.drawable.icon_unmute);
			mButtonSound.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					// The flag flips first, then the icon and the magazine's stored setting are
					// updated from it, so all three stay in agreement.
					mMute = !mMute;
					mButtonSound.setBackgroundResource(mMute ? R.drawable.icon_mute : R.drawable.icon_unmute);
					magazine.setMuteSounds(mMute);
					// Volvemos a reproducir o no la música de fondo del Magazine
					HKTUIMagazine uiMagazine = getUIMagazine();
					if (uiMagazine != null) {
						if (mMute)
							uiMagazine.pauseBackgroundMusic();
						else
							uiMagazine.playBackgroundMusic();
					}
				}
			});
			addView(mButtonSound, soundParams);
		}

		if (magazine.getShowTableOfContents()) {
			HKTUILayoutParams tableOfContentParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonTableOfContents = new Button(getContext());
			mButtonTableOfContents.setBackgroundColor(Color.TRANSPARENT);
			mButtonTableOfContents.setBackgroundResource(R.drawable.icon_toc);
			mButtonTableOfContents.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					HKTUIMagazine uiMagazine = getUIMagazine();
					if (uiMagazine != null)
						uiMagazine.toggleUITableOfContents();
				}
			});
			addView(mButtonTableOfContents, tableOfContentParams);
		}

		if (magazine.getShowHome()) {
			HKTUILayoutParams homeParams = new HKTUILayoutParams(0, 0, mIconSize, mIconSize);
			mButtonHome = new Button(getContext());
			mButtonHome.setBackgroundColor(Color.TRANSPARENT);
			mButtonHome.setBackgroundResource(R.drawable.icon_home);
			mButtonHome.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					HKTUIMagazine uiMagazine = getUIMagazine();
					if (uiMagazine != null) {
						uiMagazine.gotoHomePage();
					}
				}
			});
			addView(mButtonHome, homeParams);
		}

		// Every button was added at (0,0). Placement happens only here, after all optional buttons
		// exist.
		arrangeIcons();
	}
	
	/**
	 * Writes left/top into each button's layout params. The logo goes at the left margin; the rest
	 * are packed from the right edge leftward in a fixed order: close, info, search, bookmark,
	 * sound, table of contents, home. A missing or hidden button takes no slot. Example with width
	 * 1080, icon 86, gap 14: close at 980, info at 880, search at 780.
	 */
	private void arrangeIcons() {
		int x = mIconSeparation;
		final int y = mIconSeparation;

		if (mButtonLogo != null) {
			HKTUILayoutParams logoParams = (HKTUILayoutParams)mButtonLogo.getLayoutParams();
			logoParams.left = x;
			logoParams.top = y;
		}
		
		// Agrupamos los iconos desde la derecha, de esta forma, aunque falte alguno
		x = mWidth - mIconSeparation - mIconSize; 
		// Close is tested for visibility rather than null, because hideButtonClose sets it GONE
		// and calls this again so the remaining icons slide right to fill its slot.
		if (mButtonClose.getVisibility() == VISIBLE) {
			HKTUILayoutParams closeParams = (HKTUILayoutParams)mButtonClose.getLayoutParams();
			closeParams.left = x;
			closeParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}
		
		if (mButtonInfo != null) {
			HKTUILayoutParams infoParams = (HKTUILayoutParams)mButtonInfo.getLayoutParams();
			infoParams.left = x;
			infoParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}

		if (mButtonSearch != null) {
			HKTUILayoutParams searchParams = (HKTUILayoutParams)mButtonSearch.getLayoutParams();
			searchParams.left = x;
			searchParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}

		if (mButtonBookmark != null) {
			HKTUILayoutParams bookmarkParams = (HKTUILayoutParams)mButtonBookmark.getLayoutParams();
			bookmarkParams.left = x;
			bookmarkParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}

		if (mButtonSound != null) {
			HKTUILayoutParams soundParams = (HKTUILayoutParams)mButtonSound.getLayoutParams();
			soundParams.left = x;
			soundParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}

		if (mButtonTableOfContents != null) {
			HKTUILayoutParams tocParams = (HKTUILayoutParams)mButtonTableOfContents.getLayoutParams();
			tocParams.left = x;
			tocParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}

		if (mButtonHome != null) {
			HKTUILayoutParams homeParams = (HKTUILayoutParams)mButtonHome.getLayoutParams();
			homeParams.left = x;
			homeParams.top = y;
			x -= mIconSize + mIconSeparation; 
		}
		
		// The params were changed in place, so the new positions are handed to
		// updateChildrenPosition here.
		updateChildrenPosition();
	}
	
	public void showButtonClose() {
		mButtonClose.setVisibility(VISIBLE);
		arrangeIcons();
	}
	
	public void hideButtonClose() {
		mButtonClose.setVisibility(GONE);
		arrangeIcons();
	}
	
	/**
	 * Decides by mVisible, which already holds the target of any running slide. A toggle during an
	 * animation therefore reaches a guarded method and does nothing.
	 */
	public void toggleView(final HKTUIMagazine magazine) {
		if (mVisible)
			hideView(magazine);
		else
			showView(magazine);
	}
	
	/**
	 * Slides the bar from its current top offset back to 0. The animation only draws the motion;
	 * the real position is committed to the layout params in onAnimationEnd.
	 */
	public void showView(final HKTUIMagazine magazine) {
		if (!mAnimating && !mVisible) {
			mVisible = true;
			mAnimating = true;
	    	// Made visible before animating because hideView leaves the bar INVISIBLE, and the
	    	// slide would otherwise not be drawn.
	    	this.setVisibility(View.VISIBLE);
	
			final HKTUILayoutParams params = (HKTUILayoutParams)getLayoutParams();
			
			// Moves the bar by minus its current top. Example: after a hide with height 115 the
			// top is -114, so it moves down by 114.
			float deltaY = 0 - params.top;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, deltaY);
			anim.setDuration(HKTUIBarTop.kANIMATION_DURATION);
			// Fill-after keeps the bar at the animated spot until onAnimationEnd commits the same
			// position to the params.
			anim.setFillAfter(true);			
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The animation is cleared before the params change, so its transform and the
					// new top are not applied together.
					clearAnimation();
					
					params.left = 0;
					params.top = 0;
					mAnimating = false;
					
					// The magazine is asked to lay out again so the committed offset takes effect,
					// and the magazine can react to the bar's new state.
					magazine.requestLayout();
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) { }
	
				@Override
				public void onAnimationStart(Animation animation) { }
			});
			
			clearAnimation();
			startAnimation(anim);
		}
	}
	
	/**
	 * Slides the bar up until only its bottom pixel row would remain on screen. It then hides the
	 * bar and leaves the params at top = -(height - 1), which is the offset showView later
	 * animates back from.
	 */
	public void hideView(final HKTUIMagazine magazine) {
		if (!mAnimating && mVisible) {
			mVisible = false;
			mAnimating = true;
	
			final HKTUILayoutParams params = (HKTUILayoutParams)getLayoutParams();
			
			// Example with height 115 and top 0: deltaY = -115 + 1 - 0 = -114.
			float deltaY = - mHeight + 1 - params.top;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, deltaY);
			anim.setDuration(HKTUIBarTop.kANIMATION_DURATION);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) { 
					clearAnimation();
					
					// Hidden only after the slide finishes, so the motion stays visible.
					setVisibility(View.INVISIBLE);
					params.left = 0;
					params.top = -mHeight + 1;
					
					mAnimating = false;
					
					magazine.requestLayout();
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) { }
	
				@Override
				public void onAnimationStart(Animation animation) { }
	
			});
			
			clearAnimation();
			startAnimation(anim);
		}
	}

	public Boolean isVisible() {
		return mVisible;
	}

	public int getBarTopWidth() {
		return mWidth;
	}

	public int getBarTopHeight() {
		return mHeight;
	}

	/**
	 * Climbs the parent chain until it finds an HKTUIMagazine. It returns null when the bar is not
	 * attached under one, which is why each click handler checks the result.
	 */
	private HKTUIMagazine getUIMagazine() {
		ViewParent view = getParent();
		while (view != null && !(view instanceof HKTUIMagazine))
			view = view.getParent();
		return (HKTUIMagazine)view;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Any running slide is dropped on detach. Its onAnimationEnd may then never run, which
		// would leave mAnimating as it was.
		clearAnimation();
		super.onDetachedFromWindow();
	}
}
