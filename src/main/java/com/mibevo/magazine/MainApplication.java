package com.mibevo.magazine;

import com.mibevo.hktgeneral.HKTApplication;

/**
 * The app's Application.
 */
public class MainApplication extends HKTApplication {
}
