/*
 * Static helpers for the tail of an ArrayList that tolerate empty lists.
 */
package com.cymelia.docushare.android.helpers;

import com.google.common.base.Optional;

import java.util.ArrayList;

public class ArrayLists {
    public static <T> Optional<T> getLast(final ArrayList<T> list) {
        // An empty list gives absent instead of throwing on index -1.
        if (list.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(list.get(list.size() - 1));
        }
    }

    /**
     * Mutates the given list in place; an empty list is left unchanged, and the same list is
     * returned for chaining.
     */
    public static <T> ArrayList<T> removeLast(final ArrayList<T> list) {
        int idx = list.size();
        if (0 < idx) {
            list.remove(idx - 1);
        }
        return list;
    }
}
