/*
 * Flattens a list of sections into one list of positions. Each section takes one header position
 * and then one position per item. getCount adds these up, and getItem walks the sections to map a
 * position back. The view type follows from what getItem returns, so headers and rows get
 * separately recycled views from their two layouts before getViewHeader or getViewRow fills them.
 * Item lists are read live on every call.
 */
package com.mibevo.hktgeneral;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter of sections, each a header row followed by its items. getItem gives the section at
 * a header and the item at a row. The subclass fills the views inflated from the header and row
 * layouts.
 */
public abstract class HKTSectionedAdapter<T> extends BaseAdapter {
    /**
     * These must stay within 0 and getViewTypeCount() - 1, because the list uses view types as
     * indexes.
     */
    private static final int kVIEWTYPE_HEADER = 0;
    private static final int kVIEWTYPE_ROW = 1;

    private final LayoutInflater mInflater;
    private final int mHeaderLayout;
    private final int mRowLayout;
    private final ArrayList<HKTSectionedAdapterSection<T>> mSections = new ArrayList<HKTSectionedAdapterSection<T>>();

    public HKTSectionedAdapter(Context context, int headerLayout, int rowLayout) {
        mInflater = LayoutInflater.from(context);
        mHeaderLayout = headerLayout;
        mRowLayout = rowLayout;
    }

    protected abstract View getViewHeader(HKTSectionedAdapterSection<T> section, ViewGroup parent, View convertView);

    protected abstract View getViewRow(T item, ViewGroup parent, View convertView);

    public HKTSectionedAdapterSection<T> addSection(String name) {
        return addSection(new HKTSectionedAdapterSection<T>(name));
    }

    /**
     * The same section may be added twice and then shows twice. Neither this method nor
     * clearSections calls notifyDataSetChanged.
     */
    public HKTSectionedAdapterSection<T> addSection(HKTSectionedAdapterSection<T> section) {
        mSections.add(section);
        return section;
    }

    public void clearSections() {
        mSections.clear();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (HKTSectionedAdapterSection<T> section : mSections) {
            // One for the header plus its items: sections of 2 items and 1 item give 5.
            count += 1 + section.getList().size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example with sections A (2 items) and B (1 item): position 4 steps past A's header and
        // two items to 1, then past B's header to 0, which is B's first item.
        for (HKTSectionedAdapterSection<T> section : mSections) {
            if (position == 0) {
                return section;
            }
            position--;
            if (position < section.getList().size()) {
                return section.getList().get(position);
            }
            position -= section.getList().size();
        }
        // Past the end gives null, which getItemViewType treats as a row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself, so ids shift when sections before it change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof HKTSectionedAdapterSection ? kVIEWTYPE_HEADER : kVIEWTYPE_ROW;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean header = getItemViewType(position) == kVIEWTYPE_HEADER;
        // Inflated only when there is no recycled view. With two view types, the list only passes
        // back a view of the same type.
        if (convertView == null) {
            convertView = mInflater.inflate(header ? mHeaderLayout : mRowLayout, parent, false);
        }
        Object item = getItem(position);
        if (header) {
            return getViewHeader((HKTSectionedAdapterSection<T>)item, parent, convertView);
        }
        return getViewRow((T)item, parent, convertView);
    }
}
