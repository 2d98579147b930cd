/*
 * Shows categories and magazines as a vertically scrolling grid of thumbnails and reports taps
 * through a callback. onLayout fixes the column count and cell size once, using the screen width
 * and a measured sample thumb. After that, every layout, list change and pan step runs
 * updateChildrenPosition, which calls tileImages to drop off-screen thumbs and add visible ones,
 * then places all children using the shared scroll offset mOffsetY. Dropped thumbs go into a
 * recycle list that displayItem draws from before inflating new ones, and the pan detector sees
 * touches first so children keep taps until a drag moves the grid.
 */
package com.mibevo.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTPanGestureDetector;
import com.mibevo.hktkiosco.HKTKioscoCategories;
import com.mibevo.hktkiosco.HKTKioscoMagazines;
import com.mibevo.hktkiosco.HKTUILayoutParams;
import com.khameleon.minjus.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HKTUIKioscoList extends ViewGroup {
    /**
     * Receives the item behind a tapped thumb; which method runs depends on the item's runtime
     * type.
     */
    public interface HKTUIKioscoListCallback {
        public void onUIKioscoSelectCategory(HKTKioscoCategories category);
        public void onUIKioscoSelectMagazine(HKTKioscoMagazines magazine);
    }

    /**
     * Feeds drag movement from the gesture detector into mOffsetY and decides when touches are
     * taken away from the thumbs.
     */
    private class PanGestureListener implements HKTPanGestureDetector.OnPanGestureListener {
        @Override
        public boolean onPanStart() {
            boolean    started = false;

            if (mList != null) {
                // Each gesture starts by leaving touches with the child thumbs; only real movement
                // in onPan sets the flag that lets onInterceptTouchEvent take them, so a plain tap
                // still reaches a thumb's click listener. onPanStart reports no start while no
                // list is set.
                mInterceptTouch = false;
                started = true;
            }

            return started;
        }

        @Override
        public boolean onPan(HKTPanGestureDetector detector) {
            mOffsetY -= detector.getDeltaY();

            // Largest offset is the total grid height minus the view height plus one trailing
            // margin. Example: 10 items in 3 columns make 4 rows; with 200 px thumbs, 5 px margins
            // and an 800 px view that is 4*210 - 800 + 5 = 45.
            int maxy = ((mList.size() - 1) / mCols + 1)*(mThumbHeight + mThumbMargin*2) - mHeight + mThumbMargin;
            // Clamping to the maximum first and to zero second means a grid shorter than the view,
            // where maxy is negative, ends at 0 instead of scrolling.
            mOffsetY = mOffsetY > maxy?maxy:mOffsetY;
            mOffsetY = mOffsetY < 0?0:mOffsetY;
            mInterceptTouch = true;

            HKTUIKioscoList.this.updateChildrenPosition();

            return true;
        }

        @Override
        public void onPanEnd(HKTPanGestureDetector detector) {
        }
    }

    /**
     * Held weakly, so this view does not keep the receiver alive; it must be referenced elsewhere
     * or taps are dropped. It starts as an empty reference, so get() yields null until
     * setCallback.
     */
    private WeakReference<HKTUIKioscoListCallback>   mCallback;

    private HKTPanGestureDetector       mPanDetector;
    private int                         mWidth;
    private int                         mHeight;
    /**
     * Vertical scroll in pixels, kept within 0..maxy by onPan and reset to 0 by setList; every
     * child is shifted up by this amount.
     */
    private int                         mOffsetY;
    private int                         mCols;
    private int                         mThumbWidth;
    private int                         mThumbHeight;
    private int                         mThumbMargin;
    /**
     * Detached thumbs waiting for reuse by displayItem, filled by the posted removals in
     * tileImages.
     */
    private ArrayList<View>             mRecycle;
    /**
     * Content and click handling exist only for HKTKioscoCategories and HKTKioscoMagazines items;
     * null means nothing is tiled.
     */
    private ArrayList<Object>           mList;
    private LayoutInflater              mInflater;
    private Typeface                    mFontTypeRegular;
    private Typeface                    mFontTypeBold;

    private Boolean                     mInterceptTouch;

    private void initHKTUIKioscoList(Context context) {
        mCallback = new WeakReference<HKTUIKioscoList.HKTUIKioscoListCallback>(null);
        mPanDetector = new HKTPanGestureDetector(context, new PanGestureListener());
        mRecycle = new ArrayList<View>();
        mList = null;
        mOffsetY = 0;
        mWidth = 0;
        mHeight = 0;
        mCols = 3;
        mInterceptTouch = false;

        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fonts
        mFontTypeRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Sansation-Regular.ttf");
        // Bold is derived from the regular asset face and used for titles, while regular is used
        // for release dates.
        mFontTypeBold = Typeface.create(mFontTypeRegular, Typeface.BOLD);
    }

    public HKTUIKioscoList(Context context) {
        super(context);

        initHKTUIKioscoList(context);
    }

    public HKTUIKioscoList(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHKTUIKioscoList(context);
    }

    public HKTUIKioscoList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHKTUIKioscoList(context);
    }

    public void setCallback(HKTUIKioscoListCallback callback) {
        mCallback = new WeakReference<HKTUIKioscoList.HKTUIKioscoListCallback>(callback);
    }

    public void setList(ArrayList<Object> list) {
        // Compared by reference, so refilling the same list object does not retile. A new list
        // resets the scroll to the top and removes all thumbs, which do not enter mRecycle, before
        // tiling again.
        if (mList != list) {
            mList = list;
            mOffsetY = 0;
            this.removeAllViews();
            updateChildrenPosition();
        }
    }

    /**
     * Runs after every offset change: tileImages adds thumbs for newly visible items, then the
     * loop moves every child, re-measuring each to its fixed cell size with exact specs.
     */
    private void updateChildrenPosition() {
        this.tileImages();

        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            HKTUILayoutParams params = (HKTUILayoutParams)child.getLayoutParams();
            params.translateY = -mOffsetY;
            child.measure(MeasureSpec.makeMeasureSpec(params.getTransformedWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.getTransformedHeight(), MeasureSpec.EXACTLY));
            child.layout(params.getTransformedLeft(), params.getTransformedTop(), params.getTransformedRight(), params.getTransformedBottom());
        }
    }

    private void tileImages() {
        // Does nothing until onLayout has given a size and a list is set.
        if (mWidth != 0 && mHeight != 0 && mList != null) {
            ArrayList<View>    listToRemove = new ArrayList<View>();
            int count = this.getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                HKTUILayoutParams params = (HKTUILayoutParams)child.getLayoutParams();
                // Children more than 10 px beyond either edge are dropped. Removal is posted, so
                // they stay attached, and still count in isDisplayingItem, until the queued
                // runnable runs; a view queued again before that goes into mRecycle once.
                if (params.getTransformedBottom() < -10 || params.getTransformedTop() > mHeight + 10) {
                    listToRemove.add(child);
                }
            }
            for (final View view: listToRemove) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        HKTUIKioscoList.this.removeView(view);
                        if (!mRecycle.contains(view)) {
                            mRecycle.add(view);
                        }
                    }
                });
            }
            listToRemove.clear();

            // First index whose row bottom lies below the top edge, rounded to a row start.
            // Example with 3 columns, 200 px thumbs, 5 px margin and offset 500:
            // ceil((500-200-5)/210) = ceil(1.40) = 2, so index 6.
            int firstVisibleIndex = (int)(mCols*Math.ceil((float)(mOffsetY - mThumbHeight - mThumbMargin)/(mThumbHeight + mThumbMargin*2)));
            firstVisibleIndex = firstVisibleIndex < 0?0:firstVisibleIndex;
            // Exclusive end index of the last row whose top is above the bottom edge, capped at
            // the list size. With an 800 px view and the same numbers: ceil((800+500-5)/210) = 7
            // rows, so 21.
            int lastVisibleIndex = (int)(mCols*Math.ceil((float)(mHeight + mOffsetY - mThumbMargin)/(mThumbHeight + mThumbMargin*2)));
            lastVisibleIndex = lastVisibleIndex > mList.size()?mList.size():lastVisibleIndex;
            for (int i = firstVisibleIndex; i < lastVisibleIndex; i++) {
                Object obj = mList.get(i);
                if (!isDisplayingItem(obj)) {
                    displayItem(i);
                }
            }
        }
    }

    /**
     * Fills a recycled or new thumb for the item at index and adds it at its grid cell, shifted by
     * the current offset.
     */
    private void displayItem(int index) {
        Object obj = mList.get(index);

        View viewMagazineThumb = null;
        // Only the first recycled view is tried; if it still has a parent, a new thumb is inflated
        // rather than searching further.
        if (mRecycle.size() > 0) {
            View view = mRecycle.get(0);
            if (view.getParent() == null) {
                viewMagazineThumb = view;
                mRecycle.remove(0);
            }
        }
        if (viewMagazineThumb == null) {
            viewMagazineThumb = mInflater.inflate(R.layout.magazine_thumb, this, false);
        }
        // The tag links the view to its item; the click listener and isDisplayingItem both read it
        // back.
        viewMagazineThumb.setTag(obj);
        // The item is read from the tag at click time, so a recycled view reports its current
        // item; the weak callback is checked on every click.
        viewMagazineThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();

                if (obj instanceof HKTKioscoCategories) {
                    HKTKioscoCategories cat = (HKTKioscoCategories)obj;
                    if (mCallback.get() != null) {
                        mCallback.get().onUIKioscoSelectCategory(cat);
                    }
                } else if (obj instanceof HKTKioscoMagazines) {
                    HKTKioscoMagazines mag = (HKTKioscoMagazines)obj;
                    if (mCallback.get() != null) {
                        mCallback.get().onUIKioscoSelectMagazine(mag);
                    }
                }
            }
        });

        ImageView image = viewMagazineThumb.findViewById(R.id.imageViewThumb);
        TextView releaseDate = viewMagazineThumb.findViewById(R.id.textViewThumbReleaseDate);
        releaseDate.setTypeface(mFontTypeRegular);
        TextView title = viewMagazineThumb.findViewById(R.id.textViewThumbTitle);
        title.setTypeface(mFontTypeBold);

        // set contents; a reused thumb keeps no earlier image
        image.setImageBitmap(null);
        if (obj instanceof HKTKioscoCategories) {
            HKTKioscoCategories cat = (HKTKioscoCategories)obj;

            File file = HKTApplication.getStorageFilePath("categories", cat.getImageFilename());
            if (file.exists()) {
                Bitmap bmp;
                // Decoding is tried up to three times while it returns null; a missing file skips
                // decoding and leaves the image cleared.
                int errorCount = 0;
                do {
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    errorCount++;
                } while (bmp == null && errorCount < 3);
                image.setImageBitmap(bmp);
            }

            // Categories have no release date, so the field is hidden; otherwise a recycled
            // magazine thumb would keep showing its old date.
            releaseDate.setVisibility(View.GONE);
            title.setText(cat.getName());
        } else if (obj instanceof HKTKioscoMagazines) {
            HKTKioscoMagazines mag = (HKTKioscoMagazines)obj;

            File file = HKTApplication.getStorageFilePath("magazines/" + mag.getUniqueId(), mag.getImageFilename());
            if (file.exists()) {
                Bitmap bmp;
                int errorCount = 0;
                do {
                    bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    errorCount++;
                } while (bmp == null && errorCount < 3);
                image.setImageBitmap(bmp);
            }

            // An empty date hides the field; a non-empty one sets VISIBLE again because the view
            // may come from a category thumb that hid it.
            if (mag.getReleaseDateStr().length() == 0) {
                releaseDate.setVisibility(View.GONE);
            } else {
                releaseDate.setVisibility(View.VISIBLE);
                releaseDate.setText(mag.getReleaseDateStr());
            }
            title.setText(mag.getName());
        }

        // Cells fill row by row with a margin on every side. Example with 3 columns, 342x456
        // thumbs and 9 px margins: index 4 is column 1, row 1, so left = 360+9 = 369 and top =
        // 474+9 = 483.
        int left = (index%mCols)*(mThumbWidth + mThumbMargin*2) + mThumbMargin;
        int top = (index/mCols)*(mThumbHeight + mThumbMargin*2) + mThumbMargin;
        HKTUILayoutParams    params = new HKTUILayoutParams(left, top, mThumbWidth, mThumbHeight);
        params.translateY = -mOffsetY;
        this.addView(viewMagazineThumb, params);
    }

    /**
     * Linear scan of attached children comparing tags by reference, so equal but distinct item
     * objects count as different.
     */
    private Boolean isDisplayingItem(Object obj) {
        Boolean     found = false;

        int count = this.getChildCount();
        for (int i = 0; i < count && !found; i++) {
            View child = this.getChildAt(i);
            if (child.getTag() == obj) {
                found = true;
            }
        }

        return found;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Grid geometry is computed only at the first layout; later width changes keep it, while
        // the height is refreshed on every layout.
        if (mWidth == 0 && mHeight == 0) {
            mWidth = right - left;

            Point screenSizeDp = HKTApplication.getScreenSizeDp();
            // compute columns
            mCols = screenSizeDp.x/160;
            mCols = mCols >= 1?(mCols > 4?4:mCols):1;

            // A throwaway thumb is inflated only to read the layout's natural width and height for
            // the aspect ratio.
            View viewMagazineThumb = mInflater.inflate(R.layout.magazine_thumb, this, false);
            viewMagazineThumb.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int thumbWidth = viewMagazineThumb.getMeasuredWidth();
            int thumbHeight = viewMagazineThumb.getMeasuredHeight();

            // Margin is a fortieth of a column; thumbs fill the rest and keep the sample's aspect.
            // Example: 1080 px and 3 columns give 360 px columns, margin 9, width 342 and, for a
            // 300x400 sample, height 456.
            mThumbMargin = mWidth/mCols/40;
            mThumbWidth = mWidth/mCols - mThumbMargin*2;
            mThumbHeight = mThumbWidth*thumbHeight/thumbWidth;
        }

        mHeight = bottom - top;

        updateChildrenPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event that reaches this view, so drags over empty space still scroll.
        mPanDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        mPanDetector.onTouchEvent(event);

        // Children get the stream until a pan in progress has actually moved the grid; from then
        // on this view takes the touches and they arrive in onTouchEvent.
        return mPanDetector.isInProgress()?mInterceptTouch:false;
    }
}
