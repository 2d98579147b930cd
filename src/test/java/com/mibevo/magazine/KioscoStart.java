/*
 * Runs the app's start-up flow end to end and prints what the screens show instead of asserting
 * anything. It reuses helpers from ViewKioscoTest, MainActivityTest and MagazineActivityTest, so
 * waiting, reading the current alert and pressing its buttons all work as those classes define
 * them. The kiosk part must finish before the optional reader part, because the server is stopped
 * in between and only a local file path reaches the reader.
 */
package com.mibevo.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.khameleon.minjus.R;
import com.mibevo.hktkiosco.HKTPage;
import com.mibevo.hktkiosco.HKTUIPageSingle;

import kiosco.KioscoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's start under Robolectric, its host here (see README): serves stubs/data with the
 * stand-in server, starts the kiosk, answers Yes to the update offer, waits for the download and
 * prints what the kiosk lists; with -Dmagazine=FILE it then opens that magazine file in the reader
 * and prints the page it shows. Not a test: run it with -Dtest=KioscoStart.
 */
@RunWith(RobolectricTestRunner.class)
public class KioscoStart {
    @Test
    public void start() throws Exception {
        // The server is started before MainActivity is built and stopped only after the download
        // alert, so it is running for the whole kiosk flow.
        KioscoServer server = new KioscoServer(new File("stubs/data"), 0).useAsProxy();
        MainActivity kiosk = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the current alert text equals the update offer string before pressing a
        // button.
        ViewKioscoTest.waitUntil(() -> ViewKioscoTest.string(R.string.kioscoalert_update).equals(ViewKioscoTest.alert()));
        // The positive button is the Yes answer that lets the download start.
        ViewKioscoTest.answer(DialogInterface.BUTTON_POSITIVE);
        ViewKioscoTest.waitUntil(() -> ViewKioscoTest.string(R.string.kioscoalert_downloadcomplete).equals(ViewKioscoTest.alert()));
        System.out.println("Kiosk says: " + ViewKioscoTest.alert());
        System.out.println("Kiosk lists: " + MainActivityTest.listedTitles(kiosk));
        // Stopped before the reader opens, because the reader only gets a local file path.
        server.stop();

        String magazineFile = System.getProperty("magazine");
        if (magazineFile != null) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazineActivity.class)
                    .putExtra(MagazineActivity.EXTRA_MAGAZINE, new File(magazineFile).getAbsolutePath());
            MagazineActivity reader = Robolectric.buildActivity(MagazineActivity.class, intent).setup().get();
            // Idles the main looper so the reader has built its pages before the view tree is
            // searched.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup content = reader.findViewById(android.R.id.content);
            HKTUIPageSingle page = MagazineActivityTest.find(content, HKTUIPageSingle.class);
            // The shown page's HKTPage is stored as the page view's tag.
            System.out.println("Reader shows page " + ((HKTPage)page.getTag()).getPageID() + " of " + magazineFile);
        }
    }
}
