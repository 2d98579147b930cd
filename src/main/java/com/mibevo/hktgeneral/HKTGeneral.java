/*
 * Joins Build.MANUFACTURER and Build.MODEL with a single space, taking both as the build reports
 * them.
 */
package com.mibevo.hktgeneral;

import android.os.Build;

public class HKTGeneral {
    /**
     * The device's manufacturer and model, as sent to the server.
     */
    public static String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
