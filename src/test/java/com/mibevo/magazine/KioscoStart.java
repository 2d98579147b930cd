package com.mibevo.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUIPageSingle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (see README): starts the kiosk and prints what
 * it lists; with -Dmagazine=FILE it then opens that magazine file in the reader and prints the
 * page it shows. Not a test: run it with -Dtest=KioscoStart.
 */
@RunWith(RobolectricTestRunner.class)
public class KioscoStart {
    @Test
    public void start() throws Exception {
        MainActivity kiosk = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Kiosk lists: " + MainActivityTest.listedTitles(kiosk));

        String magazineFile = System.getProperty("magazine");
        if (magazineFile != null) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazineActivity.class)
                    .putExtra(MagazineActivity.EXTRA_MAGAZINE, magazineFile);
            MagazineActivity reader = Robolectric.buildActivity(MagazineActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = reader.findViewById(android.R.id.content);
            HKTUIPageSingle page = MagazineActivityTest.find(content, HKTUIPageSingle.class);
            System.out.println("Reader shows page " + ((HKTPage)page.getTag()).getPageID() + " of " + magazineFile);
        }
    }
}
