/*
 * Implements a panel with a title header and a close button that slides in from the right edge of
 * the screen. It is a third of the shorter screen side wide and 70% of the screen height tall. It
 * starts hidden and invisible. showView and hideView move it with a TranslateAnimation, then copy
 * the end position into its layout params and have the enclosing HKTUIMagazine relayout. The close
 * button hides it and calls updateSideBarShowing on that magazine.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktkiosco.HKTUILayout;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.khameleon.minjus.R;

public class HKTUIBarSide extends HKTUILayout {
    protected static final int kANIMATION_DURATION = 500;
    /**
     * Starts false to match the INVISIBLE state set in the constructor, and flips to the target
     * state as soon as a slide starts.
     */
    protected Boolean mVisible;
    protected Boolean mAnimating;
    protected final int mScreenWidth;
    protected final int mWidth;
    protected final int mHeight;
    protected TextView mTextTitle;
    protected final int mButtonSize;
    protected int mHeaderHeight;
    protected Button mButtonClose;

    public HKTUIBarSide(Context context) {
        super(context);
        mVisible = false;
        mAnimating = false;
        
        Point screenSize = HKTApplication.getScreenSize();
        mScreenWidth = screenSize.x;
        // On a 720x1280 screen the panel is 240 px wide and 896 px tall.
        mWidth = Math.min(screenSize.x, screenSize.y)/3;
        mHeight = (int)(0.7f * screenSize.y); 
        
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts 40 dp to pixels by scaling with densityDpi / 160, which gives 80 px at 320 dpi.
        mButtonSize = (int) (40 * displayMetrics.densityDpi / 160f);
        mTextTitle = new TextView(context);
        mTextTitle.setTextSize(14);
        mTextTitle.setText("");
        mTextTitle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The header is one and a half times the measured height of the empty title, but never
        // smaller than the close button.
        mHeaderHeight = (int)Math.max(mTextTitle.getMeasuredHeight()*1.5f, mButtonSize);
        mTextTitle.setTextColor(Color.WHITE);
        mTextTitle.setBackgroundColor(Color.DKGRAY);
        // Top and left padding of half the spare header height centre the text vertically and
        // indent it by the same amount.
        mTextTitle.setPadding((mHeaderHeight-mTextTitle.getMeasuredHeight())/2, (mHeaderHeight-mTextTitle.getMeasuredHeight())/2, 0, 0);
        
        final HKTUILayoutParams titleParams = new HKTUILayoutParams(0, 0, mWidth, mHeaderHeight);
        addView(mTextTitle, titleParams);
        
        mButtonClose = new Button(context);
        mButtonClose.setBackgroundResource(R.drawable.icon_close);
        // The close button is a square in the header's top-right corner, placed over the title,
        // which spans the full width.
        final HKTUILayoutParams closeParams = new HKTUILayoutParams(mWidth - mButtonSize, 0, mButtonSize, mButtonSize) ;
        mButtonClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                final HKTUIMagazine magazine = getUIMagazine();
                hideView(magazine);
                // Called after the hide has begun, when isVisible already reports false.
                magazine.updateSideBarShowing();
            }});
        
        addView(mButtonClose, closeParams);

        setBackgroundColor(Color.BLACK);
        getBackground().setAlpha(204);

        this.setVisibility(View.INVISIBLE);
    }

    public void toggleView(final HKTUIMagazine magazine) {
        if(mVisible) {
            hideView(magazine);
        } else {
            showView(magazine);
        }
    }

    public void showView(final HKTUIMagazine magazine) {
        if(!mAnimating && !mVisible) {
            mVisible = true;
            mAnimating = true;

            setVisibility(View.VISIBLE);

            final HKTUILayoutParams params = (HKTUILayoutParams)getLayoutParams();
            // From the hidden left of mScreenWidth - 1 on a 720 px screen with a 240 px panel,
            // deltaX is 480 - 719 = -239.
            final int deltaX = mScreenWidth - mWidth  - params.left;

            final Animation anim = new TranslateAnimation(0, deltaX, 0, 0);
            anim.setDuration(kANIMATION_DURATION);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();

                    // After the slide ends, the fill-after transform is cleared and the same
                    // position is written into the params, so the next layout keeps the panel
                    // where the animation left it.
                    params.left = mScreenWidth - mWidth; 
                    mAnimating = false;

                    magazine.requestLayout();
                }        
            });
            clearAnimation();
            startAnimation(anim);
        }
    }

    public void hideView(final HKTUIMagazine magazine) {
        if(!mAnimating && mVisible) {
            mVisible = false;
            mAnimating = true;

            final HKTUILayoutParams params = (HKTUILayoutParams)getLayoutParams();
            // The panel's left edge ends on the last pixel column of the screen.
            int deltaX = mScreenWidth - 1  - params.left;

            final Animation anim = new TranslateAnimation(0, deltaX, 0, 0);
            anim.setDuration(kANIMATION_DURATION);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();

                    setVisibility(View.INVISIBLE);
                    params.left = mScreenWidth - 1; 
                    mAnimating = false;

                    magazine.requestLayout();
                }        
            });
            clearAnimation();
            startAnimation(anim);
        }
    }
    
    /**
     * True from the start of showView or hideView until the animation's end listener runs.
     */
    public Boolean isAnimating() { 
        return mAnimating;
    }
    
    public Boolean isVisible() { 
        return mVisible;
    }

    public int getBarSideWidth() {
        return mWidth;
    }

    public int getBarSideHeight() {
        return mHeight;
    }

    /**
     * Returns the nearest HKTUIMagazine ancestor, or null if the panel is not inside one.
     */
    protected HKTUIMagazine getUIMagazine() {
        ViewParent view = this.getParent();
        while (view != null) {
            if (view instanceof HKTUIMagazine) break;
            view = view.getParent();
        }
        return (HKTUIMagazine)view;         
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any running slide when the panel leaves the window.
        clearAnimation();
        super.onDetachedFromWindow();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch on the panel so it does not reach the views beneath it.
        return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed by the screen-derived dimensions, whatever the parent's measure specs.
        setMeasuredDimension(mWidth, mHeight);
    }

}
