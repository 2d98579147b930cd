/*
 * Registers itself as the callback of the HKTWebConnector singleton and shows a ViewKiosco as its
 * content. The callback turns FLAG_KEEP_SCREEN_ON on and off.
 */
package com.mibevo.magazine;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.mibevo.hktgeneral.HKTWebConnector;

/**
 * Launcher: shows the kiosk, and keeps the screen on while fetches run.
 */
public class MainActivity extends Activity implements HKTWebConnector.HKTWebConnectorCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HKTWebConnector.getInstance().setCallback(this);
        setContentView(new ViewKiosco(this));
    }

    @Override
    public void onWebConnectorSetIdleTimer(final Boolean state) {
        // Posted to the UI thread because window flags may only be changed there, while the
        // callback itself can arrive on any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true lets the idle timer run again, so the screen may sleep; false keeps the
                // screen on.
                if (state) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
