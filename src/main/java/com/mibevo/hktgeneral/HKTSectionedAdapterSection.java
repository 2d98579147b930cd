/*
 * Holds a section's name, a free tag and the list of its items. HKTSectionedAdapter reads that
 * list through the package-private getList on every count and lookup.
 */
package com.mibevo.hktgeneral;

import java.util.ArrayList;

/**
 * A named section of an HKTSectionedAdapter: its header row, then one row per item.
 */
public class HKTSectionedAdapterSection<T> {
    private final String mName;
    private Object mTag;
    /**
     * Not final, because setList replaces it. Items added earlier through addItem stay with the
     * old list.
     */
    private ArrayList<T> mList;

    public HKTSectionedAdapterSection(String name) {
        mName = name;
        mList = new ArrayList<T>();
    }

    public String getName() {
        return mName;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void addItem(T item) {
        mList.add(item);
    }

    /**
     * The list is kept, not copied, so later changes to it show in the adapter.
     */
    public void setList(ArrayList<T> list) {
        mList = list;
    }

    ArrayList<T> getList() {
        return mList;
    }
}
