package com.mibevo.hktkiosco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.mibevo.hktgeneral.HKTApplication;

import java.util.ArrayList;

/**
 * Draws an image stored at several sizes, each split into blocks, choosing the size by view width
 * and keeping one cached bitmap per block.
 */
public class HKTUITileImage extends View {
	private HKTLibraryItemImage mImage;
	/**
	 * -1 means no size is loaded. Any other value indexes mImage's sizes list and implies mBitmaps
	 * is allocated.
	 */
	private int mImageCurrentSize;	// -1 (ninguno) .. imagesizes-1
	private int mWidth, mHeight;	
	private Rect mTmpRectSrc, mTmpRectDest;
	private Bitmap[] mBitmaps;
	private final Point mScreenSize;
	
	public HKTUITileImage(Context context) {
		super(context);

		mImage = null;
		mImageCurrentSize = -1;		
		mWidth = 0;
		mHeight = 0;
		mTmpRectSrc = new Rect();
		mTmpRectDest = new Rect();
		mBitmaps = null;
		mScreenSize = HKTApplication.getScreenSize();
	}

	public void setLibraryItemImage(final HKTLibraryItemImage image) {
		mImage = image;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Made again for a view that was detached and gets an image anew.
		mTmpRectSrc = new Rect();
		mTmpRectDest = new Rect();
	}

	@Override
	protected void onDetachedFromWindow() {
		if ( mBitmaps != null ) {
			for ( final Bitmap b : mBitmaps ) {
				if ( b != null )
					b.recycle();
			}
			mBitmaps = null;
		}

		if ( mImageCurrentSize != -1 ) {
			final ArrayList<HKTLibraryItemImageSizes> sizes = mImage.getImageSizesList();
			sizes.get(mImageCurrentSize).freeMemory();
			mImageCurrentSize = -1;
		}

		// With mImage null, onDraw returns before it touches the rectangles nulled below.
		mImage = null;
		mTmpRectSrc = null;
		mTmpRectDest = null;

		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ( mImage == null )
			return;

		if ( mWidth <= 0 || mHeight <= 0 )
			return;

		final int imagewidth = mImage.getWidth();
		final int imageheight = mImage.getHeight();

		// Elijo el tamaño de imagen que se ajuste mejor al tamaño de la vista,
		// es decir, elijo el imagesize cuyo ancho sea el mínimo que supere (o
		// iguale) el del view. En caso de que ningún imagesize sea suficiente,
		// elijo el más grande. El ancho del imagesize menos 1 debe ser inferior
		// al del view (cuando se decremente su tamaño dejará de verse bien).
		int sizeselect = (int)Math.floor(Math.log10(imagewidth/mWidth) / Math.log10(2));

		final ArrayList<HKTLibraryItemImageSizes> sizes = mImage.getImageSizesList();

		// Example: a 2000 px wide image in a 500 px view gives quotient 4, log2 4 = 2, so index 2.
		// If the image is narrower than the view, the integer quotient is 0, log10(0) is negative
		// infinity and the cast gives Integer.MIN_VALUE. This clamp turns that into 0, and caps
		// the index at the largest size.
		if ( sizeselect < 0 )
			sizeselect = 0;
		else if ( sizeselect > sizes.size()-1 ) 
			sizeselect = sizes.size()-1;

		// Cambio de tamaño de imagen. mBitmaps es el array de imágenes bloque
		// a bloque de tamaño suficiente para dibujar todo el tile en su nuevo
		// tamaño.
		if ( sizeselect != mImageCurrentSize ) {
			// Block bitmaps and the old size's memory are released before switching so two sizes
			// are never held at once.
			if ( mImageCurrentSize != -1 ) {
				for ( final Bitmap b : mBitmaps ) {
					if ( b != null )
						b.recycle();
				}
				mBitmaps = null;

				sizes.get(mImageCurrentSize).freeMemory();
			}

			mImageCurrentSize = sizeselect;

			final HKTLibraryItemImageSizes size = sizes.get(mImageCurrentSize);
			size.loadMemory();
			// One slot per block in row-major order (r*cols+c), filled lazily while drawing.
			mBitmaps = new Bitmap[size.getCols()*size.getRows()];
		}

		final HKTLibraryItemImageSizes size = sizes.get(mImageCurrentSize);

		int totalwidth = size.getTotalWidth();
		int totalheight = size.getTotalHeight();

		// Determino el factor por el que tendrá que escalarse la imagen para
		// que quepa toda en el view.
		float scale = Math.min( (float)mWidth/totalwidth,
							    (float)mHeight/totalheight );

		// El factor de escalado y la posición pueden cambiar si el view está
		// contenido en vistas con HKTUILayoutParams. En ese caso recorro sus ancestros
		// para recopilar el escalado y número de pixeles a la izquierda
		// o arriba del view.
		float x = 0, y = 0;
		float vfscale = 1;
		View v = this;
		// Walks up while ancestors use HKTUILayoutParams, summing their offsets and multiplying
		// their scales.
		while (true) {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			if ( params instanceof HKTUILayoutParams == false )
				break;
			HKTUILayoutParams hktparams = (HKTUILayoutParams)params;

			x += hktparams.getTransformedLeft();
			y += hktparams.getTransformedTop();

			vfscale *= hktparams.scale;
			v = (View)v.getParent();
		}

		// Ahora recorro toda la imagen (subdividida en bloques), escalo y dibujo
		mTmpRectSrc.left = 0;
		mTmpRectSrc.top = 0;
		
		int destleft = 0, desttop = 0;

		for ( int r = 0 ; r < size.getRows() ; r++ ) {
			destleft = 0;

			for ( int c = 0 ; c < size.getCols() ; c++ ) {
				// The last column and row may be smaller than a full block.
				mTmpRectSrc.right = (c == size.getCols()-1) ? size.getLastWidth() : size.getWidth();
				mTmpRectSrc.bottom = (r == size.getRows()-1) ? size.getLastHeight() : size.getHeight();

				mTmpRectDest.left = destleft;
				mTmpRectDest.top = desttop;
				// Each block starts where the previous one ended, so rounding never leaves gaps.
				// Example: 256 px at scale 0.5 gives 128.
				mTmpRectDest.right = (int)(mTmpRectDest.left + (mTmpRectSrc.right*scale) + 0.5f);
				mTmpRectDest.bottom = (int)(mTmpRectDest.top + (mTmpRectSrc.bottom*scale) + 0.5f);

				destleft = mTmpRectDest.right;
				// desttop only advances once a row's last column is placed.
				if ( c == size.getCols()-1 )
					desttop = mTmpRectDest.bottom;
			
				// Si el scale es > 1 intento no dibujar las partes que quedan
				// fuera de la pantalla. Si está dentro creo el bloque con un
				// generateImage y lo guardo.
				if ( vfscale > 1 ) {
					final float l = x+mTmpRectDest.left, r2 = x+mTmpRectDest.right,
							    t = y+mTmpRectDest.top, b = y+mTmpRectDest.bottom;
					
					// Off-screen blocks are recycled and their slot cleared, so they are
					// regenerated when they come back into view.
					if ( r2 < 0 || l > mScreenSize.x ||
						 b < 0 || t > mScreenSize.y ) {
						// Libero el bitmap en vez de mantenerlo
						if ( mBitmaps[r*size.getCols()+c] != null ) {
							mBitmaps[r*size.getCols()+c].recycle();
							mBitmaps[r*size.getCols()+c] = null;
						}
						continue;
					}
				}

				Bitmap bmp = mBitmaps[r*size.getCols()+c];
				if ( bmp == null ) {
					bmp = size.generateImage(c, r);					
					mBitmaps[r*size.getCols()+c] = bmp;
				}					

				canvas.drawBitmap(bmp, mTmpRectSrc, mTmpRectDest, null);
			}
		}
	}
}
