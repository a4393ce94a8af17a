/*
 * Static helpers that add, find, remove and rewire task fragments in a FragmentManager by each
 * fragment's tag(). The fragment's listener is set when it is added and cleared to null when it is
 * removed.
 */
package com.cymelia.docushare.android.fragment.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.helpers.Fragments;

public class TaskFragments {

    private TaskFragments() {}

    @SuppressWarnings("unchecked")
    public static <T> BaseTaskFragment<?, T> setListener(T listener, BaseTaskFragment<?, T> fragment) {
        // A null fragment is returned as is, and no listener is touched.
        return fragment != null ? ((BaseTaskFragment<?, T>) fragment.setListener(listener)) : fragment;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T findByTag(FragmentManager fragmentManager, String tag) {
        // Unchecked cast: a caller expecting the wrong type gets a ClassCastException where the
        // value is used.
        return (T) Fragments.find(fragmentManager, tag);
    }

    public static <T> void addFragment(
            FragmentManager fragmentManager, 
            T listener, 
            BaseTaskFragment<?, T> fragment) {

        // fragment must not be null, because its tag() is read here.
        fragmentManager
            .beginTransaction()
            .add(setListener(listener, fragment), fragment.tag())
            .commit();
    }

    public static void removeFragment(FragmentManager fragmentManager, BaseTaskFragment<?, ?> fragment) {
        if (fragment != null) {
            fragmentManager
                .beginTransaction()
                .remove(setListener(null, fragment))
                .commit();
        }
    }
}
