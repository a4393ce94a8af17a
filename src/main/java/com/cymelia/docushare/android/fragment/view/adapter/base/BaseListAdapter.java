/*
 * Generic BaseAdapter over a list that the caller supplies and the adapter keeps and changes
 * directly. Each mutator that changes the list calls notifyDataSetChanged, so attached views
 * refresh. Item ids are positions, so they are not stable across inserts or removals. Matching in
 * remove, substitute and positionOf relies on the items' equals.
 */
package com.cymelia.docushare.android.fragment.view.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final List<T> data;
    protected final LayoutInflater layoutInflater;

    private final Context context;

    public BaseListAdapter(Context context, List<T> data) {
        // The caller's list is kept as is, so outside changes to it show up here without any
        // notification.
        this.data = data;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so it stays valid only until the list changes.
        return position;
    }

    /**
     * The list is cleared before copying, so passing getList() itself leaves the adapter empty.
     */
    public BaseListAdapter<T> reload(Collection<T> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
        return this;
    }

    public void add(T item) {
        // New items go to the front, so the latest addition shows first; the collection overload
        // keeps its own order at the front.
        data.add(0, item);
        notifyDataSetChanged();
    }

    public void add(Collection<T> items) {
        data.addAll(0, items);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first equal item, and notifies only when something was removed.
     */
    public boolean remove(T item) {
        if (data.remove(item)) {
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Replaces the first item equal to the old one in place, keeping its position. It returns
     * false without notifying when there is no match.
     */
    public boolean substitute(T item, T newItem) {
        int itemPosition = data.indexOf(item);
        if (itemPosition != -1) {
            data.set(itemPosition, newItem);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Returns the live list; changing it directly does not refresh the views.
     */
    public List<T> getList() {
        return data;
    }

    public Context getContext() {
        return context;
    }

    public int positionOf(T item) {
        return data.indexOf(item);
    }
}
