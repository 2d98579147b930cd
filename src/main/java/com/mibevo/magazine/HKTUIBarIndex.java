/*
 * Shows a bottom strip of page thumbnails for a group of articles that slides up and down and
 * scrolls sideways with a pan gesture. setGroupArticle lays out every page once as a rectangle in
 * strip coordinates. tileImages then creates an ImageView and a number label only for pages inside
 * the horizontal window starting at mOffsetX, and posts removal of children that have left it.
 * updateChildrenPosition shifts every child left by mOffsetX and runs on layout, on the first size
 * change and on each pan step. Tapping a thumbnail asks the enclosing HKTUIMagazine to go to that
 * page.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTPanGestureDetector;
import com.mibevo.hktgeneral.HKTPanGestureDetector.OnPanGestureListener;
import com.mibevo.hktkiosco.HKTArticle;
import com.mibevo.hktkiosco.HKTGroupArticle;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUILayoutParams;

import java.util.ArrayList;

public class HKTUIBarIndex extends ViewGroup{
    /**
     * Length in milliseconds of both the show and the hide slide.
     */
    private final static int kANIMATION_DURATION = 500;
    private final HKTPanGestureDetector mPanDetector;
    /**
     * Holds the target state: it flips as soon as a slide starts, so it already reports the end
     * state while mAnimating is true.
     */
    private Boolean mVisible;
    /**
     * True for the whole slide; while it is set, show and hide requests are ignored, pans are
     * refused and children are not repositioned.
     */
    private Boolean mAnimating;
    private final int mScreenHeight;
    private final int mWidth;
    private final int mHeight;
    /**
     * Horizontal scroll position in strip pixels, kept by onPan between 0 and the strip's end
     * minus the screen width.
     */
    private int mOffsetX;
    private final int mPageSize;
    private final int mTextHeight;
    private final int mPageSeparation;
    private HKTGroupArticle mGroupArticle;
    private HKTPage[] mPages;
    private Rect[] mPagesRect;
    private int mTotalPages;
    /**
     * Set by the first pan step so onInterceptTouchEvent starts taking the gesture from the
     * thumbnails; cleared again when a new pan starts.
     */
    private Boolean mInterceptTouch;

    public HKTUIBarIndex(Context context) {
        super(context);
        mPanDetector = new HKTPanGestureDetector(context, new PanGestureListener());
        mVisible = true;
        mAnimating = false;
        mOffsetX = 0;
        mGroupArticle = null;
        mPages = null;
        mPagesRect = null;
        mInterceptTouch = false;
        
        Point screenSize = HKTApplication.getScreenSize();
        mScreenHeight = screenSize.y;
        mWidth = screenSize.x;
        // The bar is 16.6% of the screen height but never under 64 px, so a 1280 px tall screen
        // gives 212.
        int height = (int)(0.166f * screenSize.y);
        if (height < 64) height = 64;
        mHeight = height;
        
        TextView testText = new TextView(context);
        testText.setBackgroundColor(Color.TRANSPARENT);
        testText.setTextColor(Color.WHITE);
        testText.setText("bla");
        testText.setTextSize(12);
        testText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mTextHeight = testText.getMeasuredHeight();
       
        // Thumbnails take 80% of the height left above the label, and the rest splits into equal
        // margins; with 212 px and a 20 px label, mPageSize is 153 and mPageSeparation is
        // (212-20-153)/2 = 19.
        mPageSize = (int)((mHeight - mTextHeight)*0.8f);
        mPageSeparation = (mHeight - mTextHeight - mPageSize)/2;
        
        setBackgroundColor(Color.BLACK);
        // An alpha of 204 out of 255 leaves the black background about 80% opaque.
        getBackground().setAlpha(204);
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
            // Moves the bar from its current top to mScreenHeight - mHeight; from the hidden top
            // on a 1280 px screen with a 212 px bar, that is 1068 - 1279 = -211.
            float deltaY = mScreenHeight - mHeight  - params.top;

            Animation anim = new TranslateAnimation(0, 0, 0, deltaY);
            anim.setDuration(kANIMATION_DURATION);
            // The translated image stays put until the end listener clears it and writes the same
            // position into the layout params, then has the magazine relayout; without that the
            // bar would snap back to its old top.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    
                    params.left = 0;
                    params.top = mScreenHeight - mHeight; 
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
            // Slides down until the bar's top sits on the last pixel row of the screen; from a top
            // of 1068 on a 1280 px screen that is 211 px.
            float deltaY = mScreenHeight - 1  - params.top;

            Animation anim = new TranslateAnimation(0, 0, 0, deltaY);
            anim.setDuration(kANIMATION_DURATION);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                    
                    // The bar is made invisible only after the slide, so the movement stays
                    // visible.
                    setVisibility(View.INVISIBLE);
                    params.left = 0;
                    params.top = mScreenHeight - 1; 
                    mAnimating = false;
                    
                    magazine.requestLayout();
                }        
            });
            clearAnimation();
            startAnimation(anim);
        }
    }
    
    public Boolean isVisible() { 
        return mVisible;
    }

    public int getBarIndexWidth() {
        return mWidth;
    }

    public int getBarIndexHeight() {
        return mHeight;
    }

    public void setGroupArticle(final HKTGroupArticle groupArticle) {
        // Passing the same object does nothing and keeps the scroll position and thumbnails; a new
        // group resets the scroll to 0 and drops every child.
        if (groupArticle != mGroupArticle) {
            mGroupArticle = groupArticle;
            mOffsetX = 0;
            removeAllViews();
            mTotalPages = mGroupArticle.getTotalPages();
            // The arrays are sized by getTotalPages but filled by walking every article's pages,
            // so the two counts must agree.
            mPages = new HKTPage[mTotalPages];
            mPagesRect = new Rect[mTotalPages];
            
            int x, y, w, h;
            x = mPageSeparation;
            y = mPageSeparation; 
            
            int index = 0;
            for(final HKTArticle article : mGroupArticle.getArticles()) {
                for(final HKTPage page: article.getPages()) {
                    // Landscape pages are fitted to mPageSize wide and all others to mPageSize
                    // tall; a 600x800 page with mPageSize 153 becomes 114 x 153.
                    if (page.getWidth() > page.getHeight()) {
                        w = mPageSize;
                        h = (int)(mPageSize * page.getHeight() / (float)page.getWidth() );
                    } else {
                        w = (int)(mPageSize * page.getWidth() / (float)page.getHeight() );
                        h = mPageSize;
                    }
                    
                    mPages[index] = page;
                    mPagesRect[index] = new Rect(x, y, x + w,  y + h);
                    x += w;
                    // Adds a gap after each two-page spread, using the running index over the
                    // whole group. With getStartLeft true the gap follows pages 1, 3 and 5, giving
                    // spreads (0,1) and (2,3). With false it follows pages 0, 2 and 4, so page 0
                    // stands alone.
                    if ((article.getStartLeft()) && (index%2 == 1) || (!article.getStartLeft()) && (index%2 == 0)) x += mPageSeparation;
                    index++;
                }
            }
            updateChildrenPosition();
        }
    }

    private void updateChildrenPosition() {
        // Skipped during a slide, so child layout does not change while the bar is moving.
        if (!mAnimating) {
            tileImages();
            final int count = getChildCount();
            for (int i=0; i < count; i++) {
                final View child = getChildAt(i);
                final HKTUILayoutParams params = (HKTUILayoutParams)child.getLayoutParams();
                // Children keep their strip position in the params and are shifted by the scroll
                // offset through translateX.
                params.translateX = - mOffsetX;
                child.layout(params.getTransformedLeft(), params.getTransformedTop(), params.getTransformedRight(), params.getTransformedBottom());
            }
        }
    }

    private void tileImages() {
        // Nothing is tiled before the bar has a size.
        if ((mWidth == 0)||(mHeight == 0)) return;

        int i;
        final int count = getChildCount();
        final ArrayList<View> listToRemove = new ArrayList<View>();
        
        for(i=0; i< count; i++) {
            final View child = getChildAt(i);
            final HKTUILayoutParams params = (HKTUILayoutParams)child.getLayoutParams();
            // These bounds use the translateX set by the previous positioning pass.
            if ( (params.getTransformedLeft() > mWidth) || (params.getTransformedRight() < 0) ) {
                listToRemove.add(child);
            }
        }

        for (final View view: listToRemove) {
            // The removal is posted, so the child list does not change while
            // updateChildrenPosition loops over it right after this call.
            post(new Runnable() {

                @Override
                public void run() {
                    removeView(view);
                }});
        }
        
        listToRemove.clear();
        
        // Needs at least one page in mPagesRect. The search starts at offset divided by page size,
        // steps back while that page starts right of the offset (the gaps between spreads can put
        // it past the first visible page) and advances past pages ending left of the offset.
        int firstVisiblePage = Math.min(mOffsetX/mPageSize, mTotalPages-1);
        while (firstVisiblePage > 0 && mPagesRect[firstVisiblePage].left > mOffsetX) firstVisiblePage--;
        // Advances past pages whose right edge lies left of the offset, stopping at the last page.
        while (mPagesRect[firstVisiblePage].right < mOffsetX)  {
            firstVisiblePage++;
            if (firstVisiblePage == mTotalPages) {
                firstVisiblePage = mTotalPages - 1;
                break;
            }
        }
        
        int lastVisiblePage = firstVisiblePage;
        // Stops at the first page that starts at or past the right screen edge. That page is
        // displayed too, so one page beyond the view is kept ready unless the end of the strip is
        // reached.
        while (mPagesRect[lastVisiblePage].left < mOffsetX + mWidth)  {
            lastVisiblePage++;
            if (lastVisiblePage == mTotalPages) {
                lastVisiblePage = mTotalPages - 1;
                break;
            }
        }
        
        for(i = firstVisiblePage; i <= lastVisiblePage; i++) {
            // Pages that already have views keep them; only missing pages are created.
            if (!isDisplayingPage(i)) displayPage(i);
        }
        
    }
    
    private void displayPage(final int page) {
        if ((mWidth == 0)||(mHeight == 0)) return;
        
        // Position and size come straight from the strip-coordinate rectangle, and translateX
        // later applies the scroll.
        HKTUILayoutParams pageParams = new HKTUILayoutParams(mPagesRect[page].left, mPagesRect[page].top, mPagesRect[page].width(), mPagesRect[page].height());
        final ImageView image = new ImageView(getContext());
        image.setPadding(0, 0, 0, 0);
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setScaleType(ScaleType.FIT_XY);
        final byte[] data = mPages[page].getPagePreviewData();
        // The preview bytes are decoded for the size of the thumbnail's rectangle.
        final Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, mPagesRect[page].width(), mPagesRect[page].height());
        image.setImageBitmap(bmp);
        // The tag is the page object itself, which isDisplayingPage compares by reference and the
        // click handler passes to gotoPage.
        image.setTag(mPages[page]);
        addView(image, pageParams);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKTUIMagazine uiMagazine = getUIMagazine();
                uiMagazine.gotoPage((HKTPage)v.getTag());
            }
        });
        
        // The label sits at top + mPageSize, the bottom of a portrait thumbnail, and shows the
        // page's 1-based position in the whole group.
        HKTUILayoutParams textParams = new HKTUILayoutParams(mPagesRect[page].left, mPagesRect[page].top + mPageSize, mPagesRect[page].width(), mTextHeight);
        final TextView text = new TextView(getContext());
        text.setBackgroundColor(Color.TRANSPARENT);
        text.setTextColor(Color.WHITE);
        text.setText(String.valueOf(page+1));
        text.setTextSize(12);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(text, textParams);
     }
    private Boolean isDisplayingPage(final int page) {
        final int count = getChildCount();
        for (int i=0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof ImageView) {
                // Only ImageViews carry page tags, so the labels are ignored here.
                if (child.getTag() == mPages[page]) return true;
            }
        }
        return false;
    }

    private HKTUIMagazine getUIMagazine() {
        // Walks up the parent chain to the nearest HKTUIMagazine and returns null if there is
        // none.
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
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first real size, reached from 0x0, triggers positioning here.
        if ((oldw== 0)&&(oldh== 0)) {
            updateChildrenPosition();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateChildrenPosition();
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mPanDetector.onTouchEvent(event);
        // Always consumes the touch so the pan detector keeps receiving the gesture.
        return true;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mPanDetector.onTouchEvent(event);
        // Taps pass through to the thumbnails until a pan is in progress and onPan has set
        // mInterceptTouch.
        if (!mPanDetector.isInProgress()) return false;
        
        return mInterceptTouch;
    }

    private class PanGestureListener implements OnPanGestureListener{

        @Override
        public boolean onPanStart() {
            // Pans are refused while a slide is running.
            if (!mAnimating) {
                mInterceptTouch = false;
                return true;
            }
            return false;
        }
        
        @Override
        public boolean onPan(HKTPanGestureDetector detector) {
            // Dragging right gives a positive delta, which lowers the offset and reveals earlier
            // pages.
            mOffsetX -= detector.getDeltaX();
            
            // Caps the offset so the last page plus one margin ends at the right screen edge. The
            // lower clamp runs second, so a strip shorter than the screen stays at 0.
            mOffsetX = (mOffsetX > mPagesRect[mTotalPages-1].right + mPageSeparation - mWidth) ? mPagesRect[mTotalPages-1].right + mPageSeparation - mWidth : mOffsetX;
            mOffsetX = (mOffsetX < 0) ? 0 : mOffsetX;
            mInterceptTouch = true;

            updateChildrenPosition();
            
            return true;
        }

        @Override
        public void onPanEnd(HKTPanGestureDetector detector) {
        }    
    }
}
