/*
 * Lays out two pages side by side, each scaled to fill the container's height and built as an
 * HKTUIPageSingle child that loads and shows the page's objects. The left page starts at x 0 and
 * the right one starts right after it; with no left page, the right one starts at half the
 * container width. setPage reads this view's own HKTUILayoutParams, so the view must already have
 * been added with them. freePage passes the release on to whichever single pages exist.
 */
package com.mibevo.hktkiosco;

import android.content.Context;

public class HKTUIPageDouble extends HKTUILayout {
	private HKTPage mPageLeft;
	private HKTPage mPageRight;
	private HKTUIPageSingle mUIPageLeft;
	private HKTUIPageSingle mUIPageRight;

	public HKTUIPageDouble(Context context) {
		super(context);
		mPageLeft = null;
		mPageRight = null;
		mUIPageLeft = null;
		mUIPageRight = null;
	}

	public void setPage(HKTPage pageLeft, HKTPage pageRight, HKTUIButton.HKTUIButtonCallback buttonCallback, HKTUIVideoPlayer.HKTUIVideoPlayerCallback videoPlayerCallback) {
		int posx = 0;
		float fitToScreenScale;
		HKTUILayoutParams params = (HKTUILayoutParams) getLayoutParams();

		// Left page
		mPageLeft = pageLeft;
		if (mPageLeft != null) {
			// The scale comes from height alone, so the width follows the page's aspect ratio; for
			// example, a 600x800 page in a container 1600 high scales by 2 to 1200x1600.
			fitToScreenScale = (float) params.getTransformedHeight() / mPageLeft.getHeight();

			// Center image in the slot
			int left = posx;
			int top = (int) ((params.height - (mPageLeft.getHeight() * fitToScreenScale)) / 2);
			int width = (int) (mPageLeft.getWidth() * fitToScreenScale);
			int height = (int) (mPageLeft.getHeight() * fitToScreenScale);

			HKTUILayoutParams pageParams = new HKTUILayoutParams(left, top, width, height);
			mUIPageLeft = new HKTUIPageSingle(getContext());
			addView(mUIPageLeft, pageParams);
			// The child is added before its setPage because HKTUIPageSingle reads its own layout
			// params there.
			mUIPageLeft.setPage(mPageLeft, buttonCallback, videoPlayerCallback);

			posx += width;
		}
		else
			posx = params.getTransformedWidth() / 2;

		// Right page
		mPageRight = pageRight;
		if (mPageRight != null) {
			// The right page gets its own height-based scale, so two pages of different sizes end
			// up with the same height.
			fitToScreenScale = (float) params.getTransformedHeight() / mPageRight.getHeight();

			// Center image in the slot
			int left = posx;
			int top = (int) ((params.height - (mPageRight.getHeight() * fitToScreenScale)) / 2);
			int width = (int) (mPageRight.getWidth() * fitToScreenScale);
			int height = (int) (mPageRight.getHeight() * fitToScreenScale);

			HKTUILayoutParams pageParams = new HKTUILayoutParams(left, top, width, height);
			mUIPageRight = new HKTUIPageSingle(getContext());
			addView(mUIPageRight, pageParams);
			mUIPageRight.setPage(mPageRight, buttonCallback, videoPlayerCallback);
		}
	}

	public void freePage() {
		if (mUIPageLeft != null)
			mUIPageLeft.freePage();
		if (mUIPageRight != null)
			mUIPageRight.freePage();
	}

	public HKTPage getPageLeft() {
		return mPageLeft;
	}

	public HKTPage getPageRight() {
		return mPageRight;
	}
}
