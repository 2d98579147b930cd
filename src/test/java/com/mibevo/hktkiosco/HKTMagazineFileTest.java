/*
 * Writes small magazine files with MagazineWriter at chosen format versions and reads them back
 * through HKTMagazine. Each test then checks the fields that depend on the version, along with the
 * library of shared items. load builds the same content every time: an icon, a PDF page with text,
 * an empty icon, two pages holding a slider, a button and a PDF object, and one group with one
 * article. Only the version changes between loads. The library test loads and frees items by index
 * to check how long an item is shared.
 */
package com.mibevo.hktkiosco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mibevo.MagazineWriter;
import com.mibevo.hktgeneral.HKTFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HKTMagazineFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HKTMagazine load(int version) throws Exception {
        MagazineWriter writer = new MagazineWriter();
        writer.version = version;
        writer.homePage = "p2";
        writer.about = MagazineWriter.png(30, 20, 0x00FF00);
        // Library items are numbered in the order added: icon 0, PDF page 1, the empty icon 2, so
        // index 3 does not exist.
        int icon = writer.icon("icon", 0xFF0000);
        int pdf = writer.pdfPage("pdf", 300, 600, 0xFFFFFF, "texto de la página");
        // An icon with no sizes (from version 7) or no data.
        writer.add(out -> out.i(5).s("empty").i(0));
        // The slider and the button both use library item 0, and the button targets page p2.
        writer.page("p1", 300, 600, 3f).slider("slider", 0, 0, 100, 100, 1, 2, icon, icon).button("after", 0, 0, icon, 1, "p2");
        writer.page("p2", 300, 600, 1f).pdf("pdf", pdf);
        writer.group("g", false, writer.article("a", true, true, 0, 1));
        // The magazine is written to a temporary file and reopened by its path, so the reader
        // parses the bytes on disk.
        return new HKTMagazine(RuntimeEnvironment.getApplication(), new HKTFile(writer.write(folder.newFile()).getPath()));
    }

    private static int width(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
    }

    @Test
    public void readsEveryVersionsFieldsAndLibraryOffsets() throws Exception {
        // Versions 1 and 7 fall on opposite sides of every version check below (2, 3, 4 and 7).
        for (int version : new int[] {1, 7}) {
            HKTMagazine magazine = load(version);
            HKTPage first = magazine.getPage(0);
            assertEquals(3f, first.getMaxZoom(), 0);
            HKTObjectSliderImages slider = (HKTObjectSliderImages)first.getObjects()[0];
            // From version 2 the written orientation, 2, is read; a version 1 file gives 1.
            assertEquals(version >= 2 ? 2 : 1, slider.getOrientation());
            assertEquals("p2", ((HKTObjectButton)first.getObjects()[1]).getEventTargetString());
            assertEquals(version >= 4, !magazine.getRootGroupArticle().getArticlesHorizontal());
            assertTrue(magazine.getRootGroupArticle().getArticles()[0].getPagesVertical());
            // From version 3 the written home page p2 is used; before that the first page, p1, is
            // home.
            assertEquals(version >= 3 ? "p2" : "p1", magazine.getHomePage().getPageID());
            assertEquals(30, magazine.getAboutImage().getWidth());

            HKTLibraryItemPDFPage pdf = (HKTLibraryItemPDFPage)magazine.getLibrary().loadItem(1);
            assertEquals("texto de la página", pdf.getText());
            assertEquals(300, pdf.getWidth());
            // The static lookup by library index returns the same text as the loaded item.
            assertEquals("texto de la página", HKTObjectPDFPage.getText(1));
            HKTLibraryItemIcon icon = (HKTLibraryItemIcon)magazine.getLibrary().loadItem(0);
            // From version 7 a 20x20 request gets a 32 px wide image, while older files only have
            // the 128 px one; a 100x100 request gets 128 in both.
            assertEquals(version >= 7 ? 32 : 128, width(icon.getIconData(20, 20)));
            assertEquals(128, width(icon.getIconData(100, 100)));
            assertEquals(0, ((HKTLibraryItemIcon)magazine.getLibrary().loadItem(2)).getIconData(20, 20).length);
            // Fitted inside the size asked for, keeping the page's shape.
            Bitmap thumb = pdf.generateImageForSize(100, 100);
            // A 300x600 page fitted into 100x100 is limited by its height: scale 1/6 gives 50 by
            // 100.
            assertEquals(50, thumb.getWidth());
            assertEquals(100, thumb.getHeight());
        }
    }

    @Test
    public void libraryItemsAreSharedUntilTheLastFree() throws Exception {
        HKTLibrary library = load(7).getLibrary();
        HKTLibraryItem item = library.loadItem(0);
        // Each load of an index that is still held returns the same object, and every load counts
        // as one hold.
        assertTrue(item == library.loadItem(0));
        library.freeItem(0);
        assertTrue(item == library.loadItem(0));
        library.freeItem(0);
        library.freeItem(0);
        // After three loads and three frees the item is dropped, so the next load builds a new
        // object.
        assertFalse(item == library.loadItem(0));
        assertEquals(null, library.loadItem(3));
    }
}
