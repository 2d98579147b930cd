/*
 * Opens the magazine file at the EXTRA_MAGAZINE path into an HKTMagazine, unless the activity is
 * being recreated while one is still open. Either way, it shows the magazine in an HKTUIMagazine
 * that becomes the whole content view.
 */
package com.mibevo.magazine;

import android.app.Activity;
import android.os.Bundle;

import com.mibevo.hktgeneral.HKTFile;
import com.mibevo.hktkiosco.HKTMagazine;

import java.io.IOException;

/**
 * The reader: opens the magazine file whose path the kiosk passes.
 */
public class MagazineActivity extends Activity {
    public static final String EXTRA_MAGAZINE = "com.mibevo.magazine.MESSAGE_MAGAZINEUNIQUEID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created again (a rotation): the open magazine goes on from its current page.
        HKTMagazine magazine = HKTMagazine.currentMagazine();
        // A fresh start, or a recreation after the open magazine is gone, reads the file again.
        if (savedInstanceState == null || magazine == null) {
            HKTFile file;
            try {
                file = new HKTFile(getIntent().getStringExtra(EXTRA_MAGAZINE));
            } catch (IOException e) {
                // An unreadable file closes the activity before any view is set.
                finish();
                return;
            }
            // The magazine comes first: the bars of HKTUIMagazine read HKTMagazine.currentMagazine().
            magazine = new HKTMagazine(this, file);
        }
        HKTUIMagazine uiMagazine = new HKTUIMagazine(this);
        uiMagazine.setMagazine(magazine, false);
        setContentView(uiMagazine);
    }
}
