/*
 * Reads the registration id from the app-private preferences file PREFS_NAME under
 * PROPERTY_REG_ID, through one eagerly created instance. Nothing in this class writes that key.
 */
package com.mibevo.magazine;

import android.content.Context;

/**
 * Stand-in for Google Cloud Messaging registration, which cannot run here: it registers nothing
 * and only gives back the registration id stored in the app's preferences, or "" when there is
 * none.
 */
public class HKTGCM {
    public static final String PREFS_NAME = "HKTGCM";
    public static final String PROPERTY_REG_ID = "registration_id";

    private static final HKTGCM mInstance = new HKTGCM();

    public static HKTGCM getInstance() {
        return mInstance;
    }

    public String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
