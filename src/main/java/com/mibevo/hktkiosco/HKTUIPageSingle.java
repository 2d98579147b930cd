/*
 * Turns a page's model objects into child views. It loads the objects, scales each object's
 * rectangle by one fit factor, and adds a matching view for buttons, images, PDF pages, image
 * sliders and videos. Each view is tagged with its model object and shown or hidden by the
 * object's visible flag. setPage reads this view's own layout params, so the view must already
 * have been added with HKTUILayoutParams. freePage releases the page's objects and needs an
 * earlier setPage.
 */
package com.mibevo.hktkiosco;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mibevo.hktgeneral.HKTBitmap;

public class HKTUIPageSingle extends HKTUILayout {
	private HKTPage mPage;

	public HKTUIPageSingle(final Context context) {
		super(context);
		mPage = null;
	}

	public void setPage(final HKTPage page, HKTUIButton.HKTUIButtonCallback buttonCallback, HKTUIVideoPlayer.HKTUIVideoPlayerCallback videoPlayerCallback) {
		mPage = page;

		mPage.loadObjects();

		HKTUILayoutParams params = (HKTUILayoutParams) getLayoutParams();
		// The smaller of the two ratios keeps the whole page inside the view; for example, a
		// 500x800 page in a 1000x1000 view gets factors 2 and 1.25 and uses 1.25.
		float factorx = (float) params.getTransformedWidth() / mPage.getWidth();
		float factory = (float) params.getTransformedHeight() / mPage.getHeight();
		float fitToScreenScale;
		if (factorx > factory)
			fitToScreenScale = factory;
		else
			fitToScreenScale = factorx;

		for (HKTObject obj : mPage.getObjects()) {
			// Positions and sizes are truncated to whole pixels after scaling. An object whose
			// type none of the branches below matches gets no view.
			int left = (int) (obj.getPosX() * fitToScreenScale);
			int top = (int) (obj.getPosY() * fitToScreenScale);
			int width = (int) (obj.getWidth() * fitToScreenScale);
			int height = (int) (obj.getHeight() * fitToScreenScale);

			HKTUILayoutParams objParams = new HKTUILayoutParams(left, top, width, height);
			if (obj instanceof HKTObjectButton) {
				HKTObjectButton objButton = (HKTObjectButton) obj;
				HKTUIButton uiButton = new HKTUIButton(getContext());

				uiButton.setCallback(buttonCallback);
				// The button also receives its scaled size directly, not only through its layout
				// params.
				uiButton.setButton(objButton, width, height);

				uiButton.setTag(obj);

				uiButton.setVisibility(objButton.getVisible() ? View.VISIBLE : View.INVISIBLE);
				addView(uiButton, objParams);
			}
			else if (obj instanceof HKTObjectImage) {
				HKTObjectImage objImage = (HKTObjectImage) obj;
				// A library image takes precedence over an icon; an image object with neither gets
				// no view.
				if (objImage.getLibraryImage() != null) {
					HKTUITileImage uiTileImage = new HKTUITileImage(getContext());
					uiTileImage.setLibraryItemImage(objImage.getLibraryImage());
					uiTileImage.setTag(obj);
					uiTileImage.setVisibility(objImage.getVisible() ? View.VISIBLE : View.INVISIBLE);
					addView(uiTileImage, objParams);
				}
				else if (objImage.getLibraryIcon() != null) {
					HKTLibraryItemIcon icon = objImage.getLibraryIcon();
					// The icon is fetched and decoded for the object's scaled size, and FIT_XY
					// then stretches it to fill that rectangle.
					byte[] data = icon.getIconData(width, height);
					final Bitmap bmp = HKTBitmap.decodeSampledBitmapFromByteArray(data, 0, data.length, width, height);

					final ImageView imageView = new ImageView(getContext());
					imageView.setTag(obj);
					imageView.setImageBitmap(bmp);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setVisibility(objImage.getVisible() ? View.VISIBLE : View.INVISIBLE);
					addView(imageView, objParams);
				}
			}
			else if (obj instanceof HKTObjectPDFPage) {
				HKTObjectPDFPage objPDFPage = (HKTObjectPDFPage) obj;
				HKTUITileImage uiTileImage = new HKTUITileImage(getContext());
				uiTileImage.setLibraryItemImage(objPDFPage.getLibraryImage());
				uiTileImage.setTag(obj);
				uiTileImage.setVisibility(objPDFPage.getVisible() ? View.VISIBLE : View.INVISIBLE);
				addView(uiTileImage, objParams);
			}
			else if (obj instanceof HKTObjectSliderImages) {
				HKTObjectSliderImages objSliderImage = (HKTObjectSliderImages) obj;
				HKTUIObjectSliderImages uiSliderImage = new HKTUIObjectSliderImages(getContext());
				// The slider gets its model before addView, because its size change and layout
				// read that model.
				uiSliderImage.setSliderImage(objSliderImage);
				uiSliderImage.setTag(obj);
				uiSliderImage.setVisibility(objSliderImage.getVisible() ? View.VISIBLE : View.INVISIBLE);
				addView(uiSliderImage, objParams);
			}
			else if (obj instanceof HKTObjectVideo) {
				HKTObjectVideo objVideo = (HKTObjectVideo) obj;
				HKTUIVideoPlayer uiVideoPlayer = new HKTUIVideoPlayer(getContext());
				uiVideoPlayer.setCallback(videoPlayerCallback);
				uiVideoPlayer.setLibraryItemVideo(objVideo.getLibraryItemVideo());
				uiVideoPlayer.setTag(obj);
				uiVideoPlayer.setVisibility(objVideo.getVisible() ? View.VISIBLE : View.INVISIBLE);
				addView(uiVideoPlayer, objParams);
			}
		}
	}

	public void freePage() {
		// Releases the objects loaded by setPage.
		mPage.freeObjects();
	}

	public HKTPage getPage() {
		return mPage;
	}
}
