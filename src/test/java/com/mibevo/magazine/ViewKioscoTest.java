/*
 * Drives MainActivity under Robolectric through the kiosk's update offer, category browsing, the
 * magazine detail and file downloads. Each test gets its own KioscoServer, which reads a fresh
 * copy of the sample data in a temporary folder. The app's HTTPS traffic is routed to that server
 * for the length of the test. Downloads run on real background threads, so tests poll with
 * waitUntil, which idles the main looper between checks so that posted results and dialogs can
 * appear. Every helper that clicks also idles the looper afterwards, so the click's effects are in
 * place before the next assertion.
 */
package com.mibevo.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.khameleon.minjus.R;
import com.mibevo.hktkiosco.HKTKiosco;

import kiosco.KioscoServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** The kiosk's jobs from MainActivity, against the server in stubs/ on a copy of its sample data. */
@RunWith(RobolectricTestRunner.class)
public class ViewKioscoTest {
    /**
     * The folder is deleted after each test, so files a test deletes or writes on the server side
     * never reach the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File mData;
    private KioscoServer mServer;
    private MainActivity mActivity;
    /**
     * This is the store the app keeps its catalogue version and data in, and the tests read and
     * write it directly. JUnit builds a new instance of the class for each test, so the handle is
     * fetched again every time.
     */
    private final SharedPreferences mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences(HKTKiosco.kKIOSCO_PREFERENCES, Context.MODE_PRIVATE);

    @Before
    public void serveSampleData() throws Exception {
        // Files.walk returns the root first, and it always returns a directory before anything
        // inside it. The root relativizes to an empty path and resolves to mData itself, which
        // already exists, so every copy target has its parent directory in place.
        mData = folder.newFolder("data");
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>)files::iterator) {
                Path to = mData.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        // Port 0 makes the proxy pick a free port. useAsProxy changes JVM-wide settings, the proxy
        // properties and the default SSL socket factory, so every test must set up a new server in
        // the same way.
        mServer = new KioscoServer(mData, 0).useAsProxy();
    }

    @After
    public void stopServer() {
        // Without this, each test would leave a listening socket and its accept thread running.
        mServer.stop();
    }

    /**
     * Makes up to 1500 tries with a 10 ms sleep between them, about 15 s plus the time spent
     * idling, and then fails the test. The looper is idled before every check so that messages
     * posted from download threads are handled first.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null both when no dialog has been shown and when the latest one was dismissed, so
        // tests can assert that no alert is up. Only the most recent dialog is examined.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /**
     * which is a DialogInterface.BUTTON_* constant. getButton gives null for a button the dialog
     * lacks, so asking for a missing button throws here. Idling afterwards runs the button's
     * handler.
     */
    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * setup() takes the activity through create, start and resume. Calling this again within one
     * test builds a new activity on the same preferences and storage, which is how tests check
     * what survives a restart. The field then points at the newest activity, which every helper
     * uses.
     */
    private MainActivity start() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity;
    }

    /** Starts with the stored catalogue, whose images are not here yet, and declines their download. */
    private void startAndDeclineOffer() throws InterruptedException {
        // Callers expect the catalogue they stored beforehand to be listed once the offer is
        // declined.
        start();
        waitUntil(() -> string(R.string.kioscoalert_update).equals(alert()));
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    private void tap(String title) {
        // The loop has no bound. If no created child shows the title, getChildAt returns null and
        // the test ends with a NullPointerException instead of an assertion message.
        for (int i = 0; ; i++) {
            View thumb = ((HKTUIKioscoList)mActivity.findViewById(R.id.hktUIKioscoList)).getChildAt(i);
            if (((TextView)thumb.findViewById(R.id.textViewThumbTitle)).getText().toString().equals(title)) {
                thumb.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        View view = mActivity.findViewById(id);
        // isShown is false when the view or any of its ancestors is hidden, so null means "not on
        // screen". The cast accepts a Button, because Button is a TextView.
        return view.isShown() ? ((TextView)view).getText().toString() : null;
    }

    private List<String> listed() {
        return MainActivityTest.listedTitles(mActivity);
    }

    private static File stored(String dir, String name) {
        // This is the app's side of a download. mData holds the server's copy, so checks for
        // downloaded files look here.
        return MainApplication.getStorageFilePath(dir, name);
    }

    /** Stores the sample catalogue as the last update left it, with changes to one magazine. */
    private JSONObject catalogue(String uniqueId, Object... changes) throws Exception {
        // The server's catalogue.json is rewritten as well, so the names, sizes and checksums the
        // server uses match the stored copy. Changes are name/value pairs: ("gratis", "file",
        // "grande.hkt", "filesize", n) sets two keys on the magazine with that uniqueid. An id
        // with no pairs stores the catalogue unchanged, and an odd number of changes throws
        // ArrayIndexOutOfBoundsException.
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(mData, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < catalogue.getJSONArray("magazines").length(); i++) {
            JSONObject magazine = catalogue.getJSONArray("magazines").getJSONObject(i);
            for (int k = 0; k < changes.length && magazine.getString("uniqueid").equals(uniqueId); k += 2) {
                magazine.put((String)changes[k], changes[k + 1]);
            }
        }
        Files.write(new File(mData, "catalogue.json").toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        // Version 2 is the value the update test finds stored after fetching the sample catalogue.
        // commit writes synchronously, so the activity started next already sees it.
        mPrefs.edit().putInt(HKTKiosco.kKIOSCO_VERSION, 2).putString(HKTKiosco.kKIOSCO_DATA, catalogue.toString()).commit();
        return catalogue;
    }

    /**
     * Follows the full update offer: fetching, storing the version, downloading the images, then
     * finding no offer on the next start.
     */
    @Test
    public void updateOfferFetchesCatalogueAndImagesThenListsThem() throws Exception {
        start();
        waitUntil(() -> string(R.string.kioscoalert_update).equals(alert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The main thread runs the progress messages only after the last image is fetched.
        File last = stored("magazines/portada", "muestra1.png");
        // Polling the file without idling leaves the main looper untouched until the last image
        // exists. The extra 300 ms is slack for the work that follows that write.
        for (int i = 0; i < 1500 && !last.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        waitUntil(() -> string(R.string.kioscoalert_downloadcomplete).equals(alert()));

        assertEquals(List.of("Actualidad", "Portada del kiosco"), listed());
        assertEquals(2, mPrefs.getInt(HKTKiosco.kKIOSCO_VERSION, 0));
        assertTrue(stored("categories", "economia.png").exists());
        assertTrue(stored("magazines/premium", "muestra1.png").exists());

        // Up to date with every image: no offer on the next start.
        answer(DialogInterface.BUTTON_NEUTRAL);
        start();
        // This asserts that something is absent, so waitUntil can't be used. A fixed pause and one
        // idle give a delayed offer time to show.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alert());
    }

    @Test
    public void failedImageFetchEndsInErrorAlertAndIsOfferedAgain() throws Exception {
        // With the image gone, the server's read gives null and the request gets a 404.
        new File(mData, "categories/economia.png").delete();
        start();
        waitUntil(() -> string(R.string.kioscoalert_update).equals(alert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.kioscoalert_errordownloading).equals(alert()));
        answer(DialogInterface.BUTTON_NEUTRAL);
        // The images still queued are let go, so the screen is no longer kept on.
        waitUntil(() -> (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        // The catalogue is stored; the missing image alone brings the offer back.
        start();
        waitUntil(() -> string(R.string.kioscoalert_update).equals(alert()));
        assertEquals(List.of("Actualidad", "Portada del kiosco"), listed());
    }

    @Test
    public void catalogueThatIsNoJsonEndsInTheErrorAlert() throws Exception {
        // The first server is stopped before the replacement is built. The replacement's
        // useAsProxy then points the proxy settings at its own port.
        mServer.stop();
        mServer = new KioscoServer(mData, 0) {
            @Override
            protected byte[] answer(String path, Map<String, String> query) throws Exception {
                // Only the catalogue request is replaced with HTML. The version request still goes
                // to super.answer, so the offer is still made.
                return "database_data".equals(query.get("opt")) ? "<html>Error</html>".getBytes(StandardCharsets.UTF_8) : super.answer(path, query);
            }
        }.useAsProxy();
        start();
        waitUntil(() -> string(R.string.kioscoalert_update).equals(alert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.kioscoalert_errordownloading).equals(alert()));
        // getInt defaults to 0, so 0 means no version was ever written for the bad catalogue.
        assertEquals(0, mPrefs.getInt(HKTKiosco.kKIOSCO_VERSION, 0));
    }

    /**
     * Browsing mode, search mode and sort order are checked again after each restart.
     */
    @Test
    public void browseCategoriesSearchModesAndSortsAreKeptAcrossRestarts() throws Exception {
        // With no changes, this only stores the sample catalogue, so the list is filled as soon as
        // the activity starts.
        catalogue("");
        start();
        // The back button is hidden at the top level.
        assertNull(text(R.id.buttonSearchBack));
        tap("Actualidad");
        assertEquals(List.of("Economía", "Revista gratis"), listed());
        tap("Economía");
        assertEquals("Actualidad :: Economía", text(R.id.textViewTreeCategories));
        assertEquals(List.of("Revista de pago"), listed());
        click(R.id.buttonSearchBack);
        assertEquals("Actualidad", text(R.id.textViewTreeCategories));
        // The restart reopens the category left after going back, and categories mode is still
        // selected.
        start();
        assertEquals(List.of("Economía", "Revista gratis"), listed());
        assertTrue(mActivity.findViewById(R.id.buttonSearchByCategories).isSelected());

        click(R.id.buttonSearchByAll);
        assertNull(text(R.id.textViewTreeCategories));
        // Without a chosen sort the three magazines keep this order. Sorting by name puts them in
        // alphabetical order.
        assertEquals(List.of("Revista gratis", "Portada del kiosco", "Revista de pago"), listed());
        click(R.id.buttonSortByName);
        assertEquals(List.of("Portada del kiosco", "Revista de pago", "Revista gratis"), listed());
        click(R.id.buttonMyMagazines);
        assertEquals(List.of(), listed());
        // A single byte at the app's storage path is enough for "My magazines" to list the
        // magazine after a restart.
        Files.write(stored("magazines/gratis", "gratis.hkt").toPath(), new byte[1]);
        start();
        assertEquals(List.of("Revista gratis"), listed());
        assertTrue(mActivity.findViewById(R.id.buttonMyMagazines).isSelected());
        click(R.id.buttonShop);
        click(R.id.buttonSortByDate);
        click(R.id.buttonSearchByCategories);
        assertEquals(List.of("Actualidad", "Portada del kiosco"), listed());
    }

    @Test
    public void detailShowsTheMagazineAndComesBackAfterRestartUntilClosed() throws Exception {
        catalogue("");
        // Copying the cover's sample image into app storage gives the detail the one sample page
        // counted below.
        Files.write(stored("magazines/portada", "muestra1.png").toPath(), Files.readAllBytes(new File(mData, "magazines/portada/muestra1.png").toPath()));
        start();
        tap("Portada del kiosco");
        assertEquals("Portada del kiosco", text(R.id.textViewMagazineTitle));
        assertEquals("Abril 2026", text(R.id.textViewMagazineReleaseDate));
        assertEquals(string(R.string.kiosco_buttondownload), text(R.id.buttonMagazineRight));
        assertEquals(1, ((android.view.ViewGroup)mActivity.findViewById(R.id.linearLayoutMagazineSamplePages)).getChildCount());

        // The open detail comes back after a restart. Once it is closed, the next start shows no
        // detail.
        start();
        assertEquals("Portada del kiosco", text(R.id.textViewMagazineTitle));
        click(R.id.buttonMagazineClose);
        assertNull(text(R.id.textViewMagazineTitle));
        start();
        assertNull(text(R.id.textViewMagazineTitle));
    }

    private File download(String uniqueId, String name) throws Exception {
        File file = stored("magazines/" + uniqueId, name);
        // A download counts as finished when the named file exists and no uniqueId_0.tmp part file
        // is left beside it.
        waitUntil(() -> file.exists() && !stored("magazines/" + uniqueId, uniqueId + "_0.tmp").exists());
        return file;
    }

    @Test
    public void freeMagazineDownloadsInPartsThenViewsAndDeletes() throws Exception {
        // Just over 3 MiB, filled from a fixed seed, so the content is random but the same on
        // every run. A byte misplaced while joining pieces fails the Arrays.equals check.
        byte[] big = new byte[3 * 1024 * 1024 + 5000];
        new Random(1).nextBytes(big);
        Files.write(new File(mData, "magazines/gratis/grande.hkt").toPath(), big);
        // filesize and filemd5 match the bytes written above. fileversion 3 is the value later
        // expected under the preference key "gratis".
        catalogue("gratis", "file", "grande.hkt", "filesize", big.length, "filemd5", KioscoServer.md5(big), "fileversion", 3);
        startAndDeclineOffer();
        tap("Actualidad");
        tap("Revista gratis");
        click(R.id.buttonMagazineRight);
        assertEquals(string(R.string.kiosco_buttoncancel), text(R.id.buttonMagazineLeft));
        File file = download("gratis", "grande.hkt");
        assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(file.toPath())));
        // The version is stored just after the file is renamed, on the download thread.
        waitUntil(() -> mPrefs.getInt("gratis", -1) == 3);
        waitUntil(() -> string(R.string.kiosco_buttonview).equals(text(R.id.buttonMagazineRight)));

        click(R.id.buttonMagazineRight);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MagazineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), intent.getStringExtra(MagazineActivity.EXTRA_MAGAZINE));

        // A newer file version in the catalogue: View asks first, Yes downloads it again.
        mPrefs.edit().putInt("gratis", 2).commit();
        click(R.id.buttonMagazineRight);
        assertEquals(string(R.string.kioscoalert_newmagazine), alert());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering Yes removes the old file before it is downloaded again.
        assertFalse(file.exists());
        download("gratis", "grande.hkt");
        waitUntil(() -> mPrefs.getInt("gratis", -1) == 3);

        waitUntil(() -> string(R.string.kiosco_buttondelete).equals(text(R.id.buttonMagazineLeft)));
        click(R.id.buttonMagazineLeft);
        assertFalse(file.exists());
        assertEquals(string(R.string.kiosco_buttondownload), text(R.id.buttonMagazineRight));
    }

    @Test
    public void closingTheDetailKeepsTheRunningDownload() throws Exception {
        // 4 MiB of zeros, with a checksum computed to match, for a download meant to be still
        // running when the detail is closed.
        byte[] big = new byte[4 * 1024 * 1024];
        Files.write(new File(mData, "magazines/portada/portada.hkt").toPath(), big);
        catalogue("portada", "filesize", big.length, "filemd5", KioscoServer.md5(big), "fileversion", 2);
        startAndDeclineOffer();
        tap("Portada del kiosco");
        click(R.id.buttonMagazineRight);
        click(R.id.buttonMagazineClose);
        // The version appears only after a completed download, and the absent alert shows that
        // closing the detail caused no error.
        waitUntil(() -> mPrefs.getInt("portada", -1) == 2);
        assertTrue(stored("magazines/portada", "portada.hkt").exists());
        assertNull(alert());
    }

    @Test
    public void detailRestoredAtStartDownloadsAfterAnUpdate() throws Exception {
        catalogue("");
        // A stored version of 1 against the sample's 2 brings up the update offer, and the stored
        // current magazine reopens its detail at start.
        mPrefs.edit().putInt(HKTKiosco.kKIOSCO_VERSION, 1).putString(ViewKiosco.kKIOSCO_CONFIG_CURRENTMAGAZINE, "portada").commit();
        start();
        waitUntil(() -> string(R.string.kioscoalert_update).equals(alert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> string(R.string.kioscoalert_downloadcomplete).equals(alert()));
        answer(DialogInterface.BUTTON_NEUTRAL);
        click(R.id.buttonMagazineRight);
        // No fileversion was changed, so the value stored is the sample catalogue's.
        waitUntil(() -> mPrefs.getInt("portada", -1) == 1);
        assertTrue(stored("magazines/portada", "portada.hkt").exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        byte[] big = new byte[4 * 1024 * 1024];
        Files.write(new File(mData, "magazines/portada/portada.hkt").toPath(), big);
        catalogue("portada", "filesize", big.length, "filemd5", KioscoServer.md5(big));
        startAndDeclineOffer();
        tap("Portada del kiosco");
        click(R.id.buttonMagazineRight);
        // While a download runs, the left button is Cancel.
        click(R.id.buttonMagazineLeft);
        assertEquals(string(R.string.kiosco_buttondownload), text(R.id.buttonMagazineRight));
        // Waits for the download thread to finish anything left after the cancel before checking
        // that no file was kept.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stored("magazines/portada", "portada.hkt").exists());
    }

    @Test
    public void badChecksumOrFailedPartShowsTheErrorAlertAndKeepsNoFile() throws Exception {
        // The checksum stored for the magazine can't match the served file, so the download fails
        // its check.
        catalogue("portada", "filemd5", "00000000000000000000000000000000");
        startAndDeclineOffer();
        tap("Portada del kiosco");
        click(R.id.buttonMagazineRight);
        waitUntil(() -> string(R.string.kioscoalert_errordownloadmagazine).equals(alert()));
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(stored("magazines/portada", "portada.hkt").exists());
        assertEquals(string(R.string.kiosco_buttondownload), text(R.id.buttonMagazineRight));

        // With the server's file gone, every part request gets a 404, which is the second way a
        // download fails.
        new File(mData, "magazines/portada/portada.hkt").delete();
        click(R.id.buttonMagazineRight);
        waitUntil(() -> string(R.string.kioscoalert_errordownloadmagazine).equals(alert()));
        waitUntil(() -> string(R.string.kiosco_buttondownload).equals(text(R.id.buttonMagazineRight)));
    }

    @Test
    public void storeProductDownloadsAndViewsItsPreviewAndStaysUnpaid() throws Exception {
        catalogue("");
        // Turning categories mode off lists every magazine at the top level, so the paid one can
        // be tapped directly.
        mPrefs.edit().putBoolean(ViewKiosco.kKIOSCO_CONFIG_CATEGORIESMODE, false).commit();
        startAndDeclineOffer();
        tap("Revista de pago");
        assertEquals(string(R.string.kiosco_buttobuy), text(R.id.buttonMagazineRight));
        // Buying pays nothing here. It only shows the preview download on the left button, and the
        // right button still says Buy at the end.
        click(R.id.buttonMagazineRight);
        assertEquals(string(R.string.kiosco_buttondownloadpreview), text(R.id.buttonMagazineLeft));

        click(R.id.buttonMagazineLeft);
        File preview = download("premium", "premium-muestra.hkt");
        assertEquals(KioscoServer.md5(Files.readAllBytes(new File(mData, "magazines/premium/premium-muestra.hkt").toPath())),
                KioscoServer.md5(Files.readAllBytes(preview.toPath())));
        // The preview's version is stored under its own "premium-preview" key, and the full file
        // is never written.
        assertEquals(1, mPrefs.getInt("premium-preview", -1));
        assertFalse(stored("magazines/premium", "premium.hkt").exists());

        waitUntil(() -> string(R.string.kiosco_buttonviewpreview).equals(text(R.id.buttonMagazineLeft)));
        click(R.id.buttonMagazineLeft);
        assertEquals(preview.getAbsolutePath(), shadowOf(mActivity).getNextStartedActivity().getStringExtra(MagazineActivity.EXTRA_MAGAZINE));
        assertEquals(string(R.string.kiosco_buttobuy), text(R.id.buttonMagazineRight));
    }
}
