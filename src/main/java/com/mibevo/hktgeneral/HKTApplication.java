/*
 * Keeps the running Application in a static field from onCreate, so the library's static helpers
 * can reach resources and files without a Context being passed in. Every helper reads that field,
 * so none of them work before onCreate has run.
 */
package com.mibevo.hktgeneral;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Base Application: gives the library its context, the screen size and the storage folder, and
 * sets up HKTWebConnector before any fetch.
 */
public class HKTApplication extends Application {
    private static HKTApplication mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before HKTWebConnector.Init, so anything Init reaches through these static helpers
        // already finds the instance.
        mInstance = this;
        HKTWebConnector.Init();
    }

    public static Context getContext() {
        return mInstance;
    }

    /**
     * Screen size in pixels.
     */
    public static Point getScreenSize() {
        DisplayMetrics metrics = mInstance.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Screen size in density-independent pixels.
     */
    public static Point getScreenSizeDp() {
        DisplayMetrics metrics = mInstance.getResources().getDisplayMetrics();
        // Pixels are divided by density and truncated: a 1080-pixel width at density 2.625 gives
        // 411 dp.
        return new Point((int)(metrics.widthPixels / metrics.density), (int)(metrics.heightPixels / metrics.density));
    }

    /**
     * The file name inside dir, under the app's storage folder. dir is created when missing, so
     * the file can be written straight away.
     */
    public static File getStorageFilePath(String dir, String name) {
        File folder = new File(mInstance.getFilesDir(), dir);
        // The result of mkdirs is ignored, because it is also false when the folder already
        // exists.
        folder.mkdirs();
        return new File(folder, name);
    }
}
