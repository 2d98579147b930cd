/*
 * Builds a Bitmap from an image stored as several resolution levels, each one a grid of tiles. The
 * constructor reads the levels in order and takes the full image size from the first level.
 * generateImageForSize fits that size into the requested box, keeping the aspect ratio, and picks
 * a level. It then loads that level's tile bytes, draws each decoded tile scaled into place and
 * frees the bytes again.
 */
package com.mibevo.hktkiosco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mibevo.hktgeneral.HKTFile;

import java.util.ArrayList;

public class HKTLibraryItemImage extends HKTLibraryItem {
    protected int mWidth;
    protected int mHeight;
    protected ArrayList<HKTLibraryItemImageSizes> mImageSizesList;

    public ArrayList<HKTLibraryItemImageSizes> getImageSizesList() { return mImageSizesList; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }

    public HKTLibraryItemImage(HKTFile file) {
        super(file);
        mType = HKTLibraryItemType.HKTLibraryItemTypeImage;
        int totalImages = file.readInt();
        mImageSizesList = new ArrayList<HKTLibraryItemImageSizes>(totalImages);
        for (int i = 0; i < totalImages; i++) {
            HKTLibraryItemImageSizes imageSplit = new HKTLibraryItemImageSizes(file);
            if (i == 0) {
                // Full size is the regular tiles plus the narrower last column and row; 3 columns
                // of 256 with a last width of 100 give 2*256+100 = 612.
                mWidth = (imageSplit.getCols() - 1) * imageSplit.getWidth() + imageSplit.getLastWidth();
                mHeight = (imageSplit.getRows() - 1) * imageSplit.getHeight() + imageSplit.getLastHeight();
            }
            mImageSizesList.add(imageSplit);
        }
    }

    public Bitmap generateImageForSize(float requestedWidth, float requestedHeight) {
        float factorx = requestedWidth / mWidth;
        float factory = requestedHeight / mHeight;
        // The smaller factor fits the image inside the box: 2000x1000 into 500x500 gives 0.25, so
        // the result is 500x250.
        float factor = factorx > factory ? factory : factorx;

        float requestedImageWidth = mWidth * factor;
        float requestedImageHeight = mHeight * factor;

        float scale = requestedImageWidth / mWidth;
        // Rounds the scale to 1/n, so 0.3 becomes 1/3. Beyond 2x upscaling, 1/scale rounds to 0,
        // the scale becomes infinite and imageSizes becomes 0, so level 0 is used.
        scale = 1 / (float)Math.round(1 / scale);
        int index = 0;
        int imageSizes = (int) (1 / scale);
        int totalListItems = mImageSizesList.size();

        float imageSizesMin = Math.max(1, requestedImageWidth / mWidth);
        // Halves imageSizes once per level, each level taken as half the one before. A scale of
        // 0.25 goes 4, 2, 1 and gives index 2, capped at the last level in the list.
        while ((imageSizes > imageSizesMin) && (index < totalListItems - 1)) {
            imageSizes /= 2;
            index++;
        }

        float blockSize = 256;


        // Each size halves the one before it, so a block of size index covers blockSize << index pixels.
        float widthPerBlock = blockSize * (requestedImageWidth / mWidth) * (1 << index);
        float heightPerBlock = blockSize * (requestedImageHeight / mHeight) * (1 << index);



        RectF imageRc = new RectF(0, 0, (int)requestedImageWidth, (int)requestedImageHeight);


        Bitmap image = Bitmap.createBitmap((int) requestedImageWidth, (int) requestedImageHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();

        HKTLibraryItemImageSizes imageSize = mImageSizesList.get(index);
        imageSize.loadMemory();
        for (int i = 0; i < imageSize.getRows(); i++) {
            for (int j = 0; j < imageSize.getCols(); j++) {
                Bitmap bBlock = imageSize.generateImage(j, i);
                RectF rect = new RectF(j * widthPerBlock, i * heightPerBlock, j * widthPerBlock + widthPerBlock, i * heightPerBlock + heightPerBlock);
                rect.right = Math.min(rect.right, imageRc.right);
                rect.bottom = Math.min(rect.bottom, imageRc.bottom);
                rect.right += 1;
                // The extra pixel on the right and bottom makes neighbouring tiles overlap by one
                // pixel.
                rect.bottom += 1;
                canvas.drawBitmap(bBlock, null, rect, paint);
                // Each tile is recycled as soon as it is drawn, so only one decoded tile is held
                // besides the result.
                bBlock.recycle();
            }
        }
        // Balances loadMemory above; the bytes stay if another holder still has this level loaded.
        imageSize.freeMemory();

        return image;
    }
}
