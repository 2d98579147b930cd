/*
 * Decodes a byte range into a Bitmap in two passes: a bounds-only pass reads the image size, the
 * sample size is chosen from that size, and a second pass decodes the pixels at that reduction.
 */
package com.mibevo.hktgeneral;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class HKTBitmap {
    /**
     * Decodes the image with the largest power-of-two sample size that keeps both sides at least
     * as large as requested. For example, a 1000x800 image asked at 240x180 is decoded at 1/4,
     * 250x200.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int offset, int length, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);

        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles only while the next halving still meets both requests. A reqWidth or
            // reqHeight of 0 or less keeps sampleSize at 1, which is full size.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }
}
