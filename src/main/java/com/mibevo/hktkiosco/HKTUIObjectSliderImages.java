/*
 * Shows a strip of image pages, side by side horizontally or vertically, as one scrollable view.
 * The scroll position is the pixel offset mOffsetX or mOffsetY, and page n sits at n times the
 * view's width or height. setSliderImage must be called first, because sizing, layout and paging
 * all read the model it stores. Panning moves the offset, tileImages keeps one ImageView child per
 * page in view and drops the rest, and updateChildrenPosition lays each child out shifted by minus
 * the offset. When a pan ends, or setCurrentPage is called, the offset snaps to a page boundary,
 * either at once or through a TranslateAnimation that holds off repositioning until it ends.
 */
package com.mibevo.hktkiosco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.mibevo.hktgeneral.HKTApplication;
import com.mibevo.hktgeneral.HKTBitmap;
import com.mibevo.hktgeneral.HKTPanGestureDetector;

import java.util.ArrayList;

public class HKTUIObjectSliderImages extends ViewGroup {
  private final HKTPanGestureDetector mPanDetector;
  private HKTObjectSliderImages mSliderImages;
  private int mCurrentPage;
  private int mTotalPages;
  private int mWidth;
  private int mHeight;
  /**
   * Scroll position in pixels along the strip. setCurrentPage and onPan zero the coordinate that
   * does not match the orientation, and onPan clamps the other one to 0 through size times (pages
   * minus one).
   */
  private float mOffsetX;
  private float mOffsetY;
  /**
   * Set while a page-change animation runs; updateChildrenPosition does nothing and onPanStart
   * reports false until it is cleared.
   */
  private Boolean mAnimating;
  /**
   * Pixels per millisecond, derived from the screen width; for example, a 1080-pixel-wide screen
   * gives 3.6.
   */
  private final float mAnimationSpeed;

  /**
   * Threshold for the detector's speed in onPanEnd; past it, paged mode snaps one page beyond the
   * nearest one.
   */
  private static final float kTOUCHSPEED_CHANGEPAGE = 0.0007f;

  public HKTUIObjectSliderImages(final Context context) {
    super(context);

    // Creates the view
    mPanDetector = new HKTPanGestureDetector(context, new PanGestureListener());

    // Stays -1 until setSliderImage assigns a real page.
    mCurrentPage = -1;
    mTotalPages = 0;
    mWidth = 0;
    mHeight = 0;
    mOffsetX = 0;
    mOffsetY = 0;
    mAnimating = false;

    // Initializes animation speed
    final Point screenSize = HKTApplication.getScreenSize();
    mAnimationSpeed = screenSize.x/300.0f; // 300ms to move a screen
  }

  /**
   * Must be called before the view is sized or laid out, since onSizeChanged and onLayout use the
   * stored model.
   */
  public void setSliderImage(final HKTObjectSliderImages sliderImage) {
    mSliderImages = sliderImage;

    mTotalPages = mSliderImages.getImagesCount();
    setCurrentPage(mSliderImages.getCurrentImage());
  }

  public void setCurrentPage(final int currentPage) {
    setCurrentPage(currentPage, false, false);
  }

  public void setCurrentPage(final int currentPage, final Boolean bAnimated) {
    setCurrentPage(currentPage, bAnimated, false);
  }

  /**
   * The page is clamped into 0..mTotalPages-1, made present and recorded in the model. The offset
   * then moves to that page's boundary, either instantly (only when the page differs or bForce is
   * set) or by animating every child. An animated request made while another animation runs only
   * records the page in the model and leaves the offset alone.
   */
  public void setCurrentPage(int currentPage, final Boolean bAnimated, final Boolean bForce) {
    // Checks new current page bounds
    if (currentPage < 0)
      currentPage = 0;
    else if (currentPage >= mTotalPages)
      currentPage = mTotalPages-1;

    // Checks if current page is displayed
    if (!isDisplayingPage(currentPage))
      // Displays current page
      displayPage(currentPage);

    // Updates object selected page
    mSliderImages.setCurrentImage(currentPage);

    // Are we changing the page, or is this just a reassignment?
    if (bAnimated) {
      // If we are not already animating...
      if (!mAnimating) {
        mAnimating = true;
        mCurrentPage = currentPage;

        // Calculates distance and speed
        final float deltaX;
        final float deltaY;
        if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
          // The delta is the current offset minus the target offset, so the children slide from
          // where they are to the target; for example, offset 500, width 1000 and target page 1
          // give -500. The offset jumps to the target at once, and fillAfter keeps the children
          // shown at the end position until onAnimationEnd lays them out again with that offset.
          deltaX = -mCurrentPage*mWidth + mOffsetX;
          deltaY = 0;
          mOffsetX = mCurrentPage*mWidth;
        }
        else {
          deltaX = 0;
          deltaY = -mCurrentPage*mHeight + mOffsetY;
          mOffsetY = mCurrentPage*mHeight;
        }

        // Creates animation
        final TranslateAnimation anim = new TranslateAnimation(0, deltaX, 0, deltaY);
        // One of the two deltas is always zero here, so the absolute value of their sum is the
        // travel distance; for example, 540 pixels at 3.6 pixels per ms lasts 150 ms.
        final float dist = Math.abs(deltaX + deltaY);
        int animTime = (int)(dist/mAnimationSpeed);
        anim.setDuration(animTime);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationEnd(final Animation animation) {
            // Children clear animation
            final int count = getChildCount();
            for (int i=0; i<count; ++i) {
              final View child = getChildAt(i);
              child.clearAnimation();
            }
            // The flag must be cleared before updateChildrenPosition, or that call would do
            // nothing and the children would keep their old layout.
            mAnimating = false;
            updateChildrenPosition();
          }

          @Override
          public void onAnimationRepeat(final Animation animation) {
          }

          @Override
          public void onAnimationStart(final Animation animation) {
          }
        });


        // Children start animation
        final int count = getChildCount();
        for (int i=0; i<count; ++i) {
          final View child = getChildAt(i);
          // Every child gets the same animation instance, so all pages move together; a page added
          // by displayPage during the animation is laid out straight at the new offset instead.
          child.clearAnimation();
          child.startAnimation(anim);
        }
      }
    }
    else {
      // We just need to change the image number, maybe.
      if (mCurrentPage != currentPage || bForce) {
        mCurrentPage = currentPage;
        if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
          // The offset lands exactly on the page boundary; for example, page 3 at width 800 gives
          // 2400.
          mOffsetX = mWidth*mCurrentPage;
          mOffsetY = 0;
        }
        else {
          mOffsetX = 0;
          mOffsetY = mHeight*mCurrentPage;
        }
        updateChildrenPosition();
      }
    }
  }

  private void updateChildrenPosition() {
    // Skipped while animating because the offset already holds the target: laying the children out
    // now would place them at the target and then shift them again by the running translation.
    if (!mAnimating) {
      tileImages();

      final int count = getChildCount();
      for (int i=0; i<count; ++i) {
        final View child = getChildAt(i);
        // Each child is expected to carry the string page number that displayPage sets as its tag.
        final String pageName = (String) child.getTag();
        final int page = Integer.parseInt(pageName);

        final HKTUILayoutParams params = (HKTUILayoutParams) child.getLayoutParams();
        // The base position is the page's place in the strip, and the translation of minus the
        // offset supplies the scroll; the layout uses the transformed edges that the params
        // report.
        params.translateX = -mOffsetX;
        params.translateY = -mOffsetY;
        if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
          params.left = mWidth*page;
          params.top = 0;
        }
        else {
          params.left = 0;
          params.top = mHeight*page;
        }
        params.width = mWidth;
        params.height = mHeight;
        child.layout(params.getTransformedLeft(), params.getTransformedTop(), params.getTransformedRight(), params.getTransformedBottom());
      }
    }
  }

  private void tileImages() {
    // Nothing can be tiled before the first size change.
    if (mWidth == 0 || mHeight == 0)
      return;

    // Calculates pages needed to display current page
    final int firstVisiblePage;
    final int lastVisiblePage;
    if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
      // The visible range covers the pixels from offset to offset+size-1; for example, at width
      // 1000 an offset of 1500 gives pages 1 and 2, while an offset of 2000 gives page 2 alone.
      firstVisiblePage = (int)Math.floor((mOffsetX)/mWidth);
      lastVisiblePage = (int)Math.floor((mOffsetX+mWidth-1)/mWidth);
    }
    else {
      firstVisiblePage = (int)Math.floor((mOffsetY)/mHeight);
      lastVisiblePage = (int)Math.floor((mOffsetY+mHeight-1)/mHeight);
    }

    // Removes not visible pages
    final int firstPage = Math.max(firstVisiblePage, 0);
    final int lastPage = Math.min(lastVisiblePage, mTotalPages-1);
    final ArrayList<View> listToRemove = new ArrayList<>();
    // Loops around the list of children
    final int count = getChildCount();
    for (int i=0; i<count; ++i) {
      // Gets page number by using tag that we have set when creating the view
      final View child = getChildAt(i);
      final String childPageName = (String) child.getTag();
      final int childPage = Integer.parseInt(childPageName);
      if (childPage < firstPage || childPage > lastPage)
        listToRemove.add(child);
    }
    // Removal is posted to run after this pass, so these views stay children until then. They lie
    // outside the range, so the add loop below never takes them for wanted pages.
    for (final View view : listToRemove) {
      view.clearAnimation();
      post(new Runnable() {
        @Override
        public void run() {
          removeView(view);
        }
      });
    }
    listToRemove.clear();

    // Adds pages to be displayed
    for (int i=firstPage; i<=lastPage; i++) {
      if (!isDisplayingPage(i))
        displayPage(i);
    }
  }

  private void displayPage(final int pageNumber) {
    // Before the first size change there is no page size to decode or place against; onSizeChanged
    // shows the page once a size is known.
    if (mWidth == 0 || mHeight == 0)
      return;

    // Calculate page position
    final int x, y;
    if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
      x = pageNumber*mWidth;
      y = 0;
    }
    else {
      x = 0;
      y = pageNumber*mHeight;
    }

    // Creates page view
    final HKTUILayoutParams params = new HKTUILayoutParams(x, y, mWidth, mHeight);

    final HKTLibraryItemIcon icon = mSliderImages.getLibraryIcon(pageNumber);

    // Load image from library, scaled to fit the slider
    final byte[] data = icon.getIconData(mWidth, mHeight);
    final Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, mWidth, mHeight);

    final ImageView imageView = new ImageView(getContext());
    // This page-number tag is how isDisplayingPage, tileImages and updateChildrenPosition
    // recognise the view.
    imageView.setTag(String.valueOf(pageNumber));
    imageView.setImageBitmap(bmp);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    addView(imageView, params);
    // Laid out now: updateChildrenPosition does nothing while a page change is animating.
    params.translateX = -mOffsetX;
    params.translateY = -mOffsetY;
    imageView.layout(params.getTransformedLeft(), params.getTransformedTop(), params.getTransformedRight(), params.getTransformedBottom());
  }

  /**
   * Scans the children and compares each string tag with the page number.
   */
  private Boolean isDisplayingPage(final int pageNumber) {
    // Looks for a page number view displayed
    final String pageName = String.valueOf(pageNumber);
    final int count = getChildCount();
    for (int i=0; i<count; ++i) {
      // Gets page number by using tag that we have set when creating the view
      final View child = getChildAt(i);
      final String childPageName = (String) child.getTag();
      if (childPageName.compareTo(pageName) == 0)
        return true;
    }

    // Viewer not found
    return false;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clears leftover animations, including ones held by fillAfter, before detaching.
    final int count = getChildCount();
    for (int i=0; i<count; ++i) {
      final View child = getChildAt(i);
      child.clearAnimation();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    // The offset is rescaled in proportion to the new size so the same page stays in view; for
    // example, an offset of 2000 at width 1000 becomes 1600 at width 800.
    if (mWidth != 0 && mHeight != 0) {
      mOffsetX = (mOffsetX*w)/mWidth;
      mOffsetY = (mOffsetY*h)/mHeight;
    }
    mWidth = w;
    mHeight = h;

    // On the first real size, setCurrentPage is forced so that the offset is set for the stored
    // page and the page is displayed, since displayPage did nothing while the size was zero.
    if (oldw == 0 && oldh == 0) {
      setCurrentPage(mCurrentPage, false, true);
      updateChildrenPosition();
    }
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    updateChildrenPosition();
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Returning true for every event keeps the whole gesture going to this view and its pan
    // detector.
    mPanDetector.onTouchEvent(event);
    return true;
  }

  private class PanGestureListener implements HKTPanGestureDetector.OnPanGestureListener {
    @Override
    public boolean onPanStart() {
           // Reports false while a page-change animation runs.
           return !mAnimating;
    }

    @Override
    public boolean onPan(final HKTPanGestureDetector detector) {
      // Moves from last position
      mOffsetX -= detector.getDeltaX();
      mOffsetY -= detector.getDeltaY();

      // Keeps translation in bounds
      if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
        mOffsetX = Math.max(0, mOffsetX);
        // The upper bound is the last page's boundary; for example, five pages at width 1000 stop
        // at 4000.
        mOffsetX = Math.min(mWidth*(mTotalPages - 1), mOffsetX);
        mOffsetY = 0;
      }
      else {
        mOffsetX = 0;
        mOffsetY = Math.max(0, mOffsetY);
        mOffsetY = Math.min(mHeight*(mTotalPages - 1), mOffsetY);
      }

      updateChildrenPosition();

      return true;
    }

    @Override
    public void onPanEnd(final HKTPanGestureDetector detector) {
      // Adding half a page before truncating rounds to the nearest page; for example, offset 1600
      // at width 1000 gives (3.2+1)/2 = 2.1, so page 2.
      if (mSliderImages.getOrientation() == HKTObjectSliderImages.HKTObjectSliderImagesOrientation.HKTObjectSliderImageOrientationHorizontal) {
        // Calculate page we should be showing
        final int pageNumber = (int)(( (2.0f*mOffsetX)/mWidth + 1 )/2);
        // Paged mode snaps to a page with animation. A fast enough fling moves one page further, and
        // setCurrentPage clamps the result.
        if (mSliderImages.getMode() == HKTObjectSliderImages.HKTObjectSliderImagesMode.HKTObjectSliderImageModePaged) {
          final float speedX = detector.getSpeedX();

          // A negative speed counts as a flick toward the next page, and a positive one toward the
          // previous page.
          if (speedX < -kTOUCHSPEED_CHANGEPAGE) {
            setCurrentPage(pageNumber + 1, true);
          }
          else if (speedX > kTOUCHSPEED_CHANGEPAGE) {
            setCurrentPage(pageNumber - 1, true);
          }
          else {
            setCurrentPage(pageNumber, true);
          }
        }
        else {
          // Outside paged mode the offset stays where the pan stopped, and only the rounded page
          // is recorded.
          mSliderImages.setCurrentImage(pageNumber);
          mCurrentPage = pageNumber;
        }
      }
      else {
        // Calculate page we should be showing
        final int pageNumber = (int)(( (2.0f*mOffsetY)/mHeight + 1 )/2);

        // The same rounding applies along y; for example, offset 2500 at height 1000 gives (5+1)/2
        // = 3, so page 3.
        if (mSliderImages.getMode() == HKTObjectSliderImages.HKTObjectSliderImagesMode.HKTObjectSliderImageModePaged) {
          final float speedY = detector.getSpeedY();
          if (speedY < -kTOUCHSPEED_CHANGEPAGE) {
            setCurrentPage(pageNumber + 1, true);
          }
          else if (speedY > kTOUCHSPEED_CHANGEPAGE) {
            setCurrentPage(pageNumber - 1, true);
          }
          else {
            setCurrentPage(pageNumber, true);
          }
        }
        else {
          mSliderImages.setCurrentImage(pageNumber);
          mCurrentPage = pageNumber;
        }
      }

    }
  }
}
