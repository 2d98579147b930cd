/*
 * Checks that the sectioned list adapter lays its sections out as one run of positions, where each
 * section gives a header position followed by its items. It also checks that the adapter builds
 * header and row views from the two layouts given to its constructor. The nested Adapter puts the
 * section name straight into the header view and the item into the row's text view. The single
 * test adds sections, reads positions, builds and reuses views, and finally clears the sections.
 */
package com.mibevo.hktgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.khameleon.minjus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HKTSectionedAdapterTest {
    static class Adapter extends HKTSectionedAdapter<String> {
        Adapter() {
            // The header layout is passed first and the row layout second. getViewHeader casts the
            // given view itself to TextView, while getViewRow looks up a child by id, so the two
            // layouts must have those shapes.
            super(RuntimeEnvironment.getApplication(), R.layout.list_header, R.layout.list_row);
        }

        @Override
        protected View getViewHeader(HKTSectionedAdapterSection<String> section, ViewGroup parent, View convertView) {
            ((TextView)convertView).setText(section.getName());
            return convertView;
        }

        @Override
        protected View getViewRow(String item, ViewGroup parent, View convertView) {
            ((TextView)convertView.findViewById(R.id.list_row_text)).setText(item);
            return convertView;
        }
    }

    @Test
    public void sectionsAreHeadersFollowedByTheirItems() {
        Adapter adapter = new Adapter();
        ArrayList<String> kept = new ArrayList<>(List.of("a1"));
        HKTSectionedAdapterSection<String> first = adapter.addSection("A");
        first.setList(kept);
        HKTSectionedAdapterSection<String> second = adapter.addSection("B");
        second.addItem("b1");
        second.addItem("b2");
        // The section keeps the list it was given.
        kept.add("a2");

        // Two headers plus a1, a2, b1 and b2 give 6. Positions run 0 A, 1 a1, 2 a2, 3 B, 4 b1, 5
        // b2, and a2 shows up because the list added to after setList is the one the section
        // holds.
        assertEquals(6, adapter.getCount());
        assertSame(first, adapter.getItem(0));
        assertEquals("a2", adapter.getItem(2));
        assertSame(second, adapter.getItem(3));
        assertEquals("b2", adapter.getItem(5));

        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // A null convertView still yields a filled TextView, so the adapter builds the view from
        // the header layout when none is given.
        View header = adapter.getView(3, null, parent);
        assertEquals("B", ((TextView)header).getText().toString());
        View row = adapter.getView(4, null, parent);
        assertEquals("b1", ((TextView)row.findViewById(R.id.list_row_text)).getText().toString());
        // Position 1 is also a row, so passing the b1 row back as convertView must bind a1 into
        // that same view rather than build a new one.
        assertSame(row, adapter.getView(1, row, parent));
        // Headers and rows report different view types, so a ListView never recycles a header view
        // as a row or the other way round.
        assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));

        adapter.clearSections();
        assertEquals(0, adapter.getCount());
    }
}
