/*
 * Checks the reader's bars and side panels on magazines built with MagazineWriter. It covers the
 * index bar's scrolling thumbnails, the table of contents, bookmarks kept in shared preferences
 * across reopening, text search with snippets and a hit cap, and the top bar's home, info, logo
 * link and close buttons. Bar buttons are found by the drawable resource their background was made
 * from, and list rows are reduced to section names or page ids. Every click or row tap drains a
 * second of main-looper time, so page changes land before shown() is read.
 */
package com.mibevo.magazine;

import static com.mibevo.magazine.MagazineActivityTest.drag;
import static com.mibevo.magazine.MagazineActivityTest.find;
import static com.mibevo.magazine.MagazineActivityTest.open;
import static com.mibevo.magazine.MagazineActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.khameleon.minjus.R;
import com.mibevo.MagazineWriter;
import com.mibevo.hktgeneral.HKTSectionedAdapterSection;
import com.mibevo.hktkiosco.HKTMagazine;
import com.mibevo.hktkiosco.HKTPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The reader's index bar, side panels and top bar (screen 600x960). */
@RunWith(RobolectricTestRunner.class)
public class ReaderBarsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Articles "Uno" (p1, p2) and "Dos" (p3), each page a PDF page with text (p2: "ja" 70 times); home p2. */
    static MagazineWriter panels() {
        MagazineWriter writer = new MagazineWriter();
        writer.homePage = "p2";
        writer.about = MagazineWriter.png(40, 30, 0x0000FF);
        writer.logo = MagazineWriter.png(40, 40, 0x00FF00);
        // p2 holds " ja" 70 times, enough to pass the search cap. p3 holds hola twice, in
        // different case.
        String[] texts = {"Hola mundo", "Adiós" + " ja".repeat(70), "Dijo hola y otra vez HOLA al final de la página"};
        for (int i = 0; i < 3; i++) {
            writer.page("p" + (i + 1), 600, 800, 2f).pdf("pdf" + i, writer.pdfPage("pdf" + i, 600, 800, 0xFFFFFF, texts[i]));
        }
        // Uno takes pages 0 and 1 and Dos takes page 2, which gives the two sections seen in the
        // lists.
        writer.group("g", true, writer.article("Uno", true, false, 0, 1), writer.article("Dos", true, false, 2));
        return writer;
    }

    private static Button barButton(ViewGroup bar, int icon) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // Views without a background are skipped. The first child whose background came from
            // the icon resource is returned, or null if none matches.
            if (child.getBackground() != null && shadowOf(child.getBackground()).getCreatedFromResId() == icon) {
                return (Button)child;
            }
        }
        return null;
    }

    /** The bookmark panel's add or remove button: the one with a label. */
    private static Button addButton(HKTUIBookmark bookmarks) {
        for (int i = 0; ; i++) {
            if (bookmarks.getChildAt(i) instanceof Button && ((Button)bookmarks.getChildAt(i)).getText().length() > 0) {
                return (Button)bookmarks.getChildAt(i);
            }
        }
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Each list entry: a section's name, or a row's page id. */
    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Sections give their name, HKTPage rows give their page id, and any other item gives
            // its toString.
            entries.add(item instanceof HKTSectionedAdapterSection ? ((HKTSectionedAdapterSection<?>)item).getName()
                    : item instanceof HKTPage ? ((HKTPage)item).getPageID() : item.toString());
        }
        return entries;
    }

    private static void tapRow(ListView list, int position) {
        // The row view is built from the adapter and clicked, with position as both the position
        // and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void indexBarScrollsItsThumbnailsAndATapGoesToThatPage() throws Exception {
        MagazineWriter writer = new MagazineWriter();
        int[] pages = new int[20];
        for (int i = 0; i < 20; i++) {
            // Twenty landscape pages, 800x600. The tap at the end shows p19|p20, so pages are
            // shown two at a time.
            writer.page("p" + (i + 1), 800, 600, 2f);
            pages[i] = i;
        }
        writer.group("g", true, writer.article("a", true, false, pages));
        HKTUIMagazine magazine = open(writer, folder.newFile());
        HKTUIBarIndex index = find(magazine, HKTUIBarIndex.class);
        // Page index 19 has no thumbnail at the start, so the bar creates thumbnails only around
        // what it shows.
        assertNull(index.findViewWithTag(HKTMagazine.currentMagazine().getPage(19)));
        // Child 1 of the bar is the page number text, which reads 1 on opening.
        TextView number = (TextView)index.getChildAt(1);
        assertEquals("1", number.getText().toString());

        // y is the middle of the index bar in its parent's coordinates, so the drags run along the
        // bar.
        float y = index.getTop() + index.getHeight() / 2f;
        // Four 500 px leftward drags carry the bar to its end.
        for (int i = 0; i < 4; i++) {
            drag(magazine, 550, y, 50, y, 5, 100);
        }
        View last = index.findViewWithTag(HKTMagazine.currentMagazine().getPage(19));
        // The last thumbnail exists and ends within the bar's width, so the scroll stops at the
        // end and not past it.
        assertTrue(last instanceof ImageView && last.getRight() <= index.getWidth());
        // Back a little: the gaps between spreads add up past a thumbnail's width, and the page
        // coming in at the left edge shows too.
        drag(magazine, 50, y, 200, y, 3, 300);
        boolean leftEdge = false;
        for (int i = 0; i < index.getChildCount(); i++) {
            View child = index.getChildAt(i);
            // Set when any thumbnail straddles x 0, that is, it starts at or before the left edge
            // and ends after it.
            leftEdge |= child instanceof ImageView && child.getLeft() <= 0 && child.getRight() > 0;
        }
        assertTrue(leftEdge);
        click(last);
        // Tapping page 20's thumbnail shows the spread it belongs to.
        assertEquals("p19|p20", shown(magazine));
    }

    @Test
    public void tableOfContentsListsPagesPerArticleAndATapGoesThere() throws Exception {
        HKTUIMagazine magazine = open(panels(), folder.newFile());
        click(barButton(find(magazine, HKTUIBarTop.class), R.drawable.icon_toc));
        HKTUITableOfContents contents = find(magazine, HKTUITableOfContents.class);
        assertTrue(contents.isShown());
        ListView list = find(contents, ListView.class);
        // Each article's name comes first, then its pages in order, so row 4 is p3.
        assertEquals(List.of("Uno", "p1", "p2", "Dos", "p3"), entries(list));
        tapRow(list, 4);
        assertEquals("p3", shown(magazine));
    }

    @Test
    public void bookmarksAreAddedRemovedAndKeptPerMagazine() throws Exception {
        File file = folder.newFile();
        HKTUIMagazine magazine = open(panels(), file);
        click(barButton(find(magazine, HKTUIBarTop.class), R.drawable.icon_bookmark));
        HKTUIBookmark bookmarks = find(magazine, HKTUIBookmark.class);
        Button add = addButton(bookmarks);
        // The label fits whole in the button's frame.
        assertTrue(add.getMeasuredHeight() == add.getHeight() && add.getLayout().getHeight() <= add.getHeight());
        // The first add bookmarks p1, the page the reader opened on. The button then reads remove
        // and turns red.
        click(add);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kiosco_remove), add.getText().toString());
        assertEquals(R.drawable.button_red, shadowOf(add.getBackground()).getCreatedFromResId());
        // Page index 2 is p3, so the second add bookmarks it.
        magazine.gotoPage(HKTMagazine.currentMagazine().getPage(2));
        click(add);
        ListView list = find(bookmarks, ListView.class);
        assertEquals(List.of("Páginas", "p1", "p3"), entries(list));
        // The list is saved as one string in BookmarkPrefsFile, which is what lets it survive
        // reopening below.
        assertEquals("0:0:0;0:1:0", RuntimeEnvironment.getApplication().getSharedPreferences("BookmarkPrefsFile", Context.MODE_PRIVATE)
                .getString("revista_BOOKMARK_LIST", null));

        // Reopening the same file builds a new reader, which loads the saved list.
        magazine = open(panels(), file);
        bookmarks = find(magazine, HKTUIBookmark.class);
        list = find(bookmarks, ListView.class);
        assertEquals(List.of("Páginas", "p1", "p3"), entries(list));
        // Row 2 is p3. Once it is shown, the button reads remove, so the next click deletes p3's
        // bookmark.
        tapRow(list, 2);
        assertEquals("p3", shown(magazine));
        click(add = addButton(bookmarks));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.kiosco_add), add.getText().toString());
        assertEquals(R.drawable.button_green, shadowOf(add.getBackground()).getCreatedFromResId());
        assertEquals(List.of("Páginas", "p1"), entries(list));
    }

    @Test
    public void searchFindsTextPerArticleWithSnippetsUpToSixtyHits() throws Exception {
        HKTUIMagazine magazine = open(panels(), folder.newFile());
        click(barButton(find(magazine, HKTUIBarTop.class), R.drawable.icon_search));
        HKTUISearch search = find(magazine, HKTUISearch.class);
        EditText query = find(search, EditText.class);
        query.setText("Hola");
        // The IME search action runs the query. DONE below does too.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = find(search, ListView.class);
        // Five rows: the section Uno, its hit on p1, the section Dos, and two hits on p3, since
        // Hola and HOLA both match.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Uno", entries(list).get(0));
        assertEquals("Dos", entries(list).get(2));
        View row = list.getAdapter().getView(4, null, list);
        // The snippet is lower-cased and cut mid-word at both ends, and the title names the page
        // by its number.
        assertEquals("ijo hola y otra vez hola al final de la pági", ((TextView)row.findViewById(R.id.list_row_description)).getText().toString());
        assertEquals("Página 3", ((TextView)row.findViewById(R.id.list_row_title)).getText().toString());
        tapRow(list, 4);
        assertEquals("p3", shown(magazine));

        query.setText("ja");
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // One section plus 60 rows, though p2 holds 70 matches, so the results stop at 60 hits.
        assertEquals(1 + 60, list.getAdapter().getCount());
    }

    @Test
    public void topBarGoesHomeShowsInfoOpensTheLogoLinkAndCloses() throws Exception {
        HKTUIMagazine magazine = open(panels(), folder.newFile());
        HKTUIBarTop bar = find(magazine, HKTUIBarTop.class);
        Activity activity = (Activity)magazine.getContext();
        click(barButton(bar, R.drawable.icon_home));
        // Home goes to p2, the page set as homePage.
        assertEquals("p2", shown(magazine));

        click(barButton(bar, R.drawable.icon_info));
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), info.getComponent().getClassName());
        // Info opens MediaActivity with library false, which selects the about image.
        assertFalse(info.getBooleanExtra("MEDIACTIVITY_LIBRARY", true));

        // The logo is the bar's ImageButton, and it opens a view intent for the magazine's link.
        click(find(bar, android.widget.ImageButton.class));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.kiosco.example/", link.getDataString());

        click(barButton(bar, R.drawable.icon_close));
        assertTrue(activity.isFinishing());
        // Close finishes the activity and clears the current magazine.
        assertNull(HKTMagazine.currentMagazine());
    }
}
