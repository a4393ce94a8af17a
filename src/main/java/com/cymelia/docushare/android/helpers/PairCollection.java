/*
 * Pairs two non-null collections in Pair's first and second fields; single puts one collection in
 * both slots, so both sides refer to the same instance.
 */
package com.cymelia.docushare.android.helpers;

import android.util.Pair;

import com.google.common.base.Preconditions;

import java.util.Collection;

public class PairCollection<First, Second> extends Pair<Collection<First>, Collection<Second>>
{
    public PairCollection(Collection<First> first, Collection<Second> second)
    {
        super(Preconditions.checkNotNull(first), Preconditions.checkNotNull(second));
    }

    public static <T> PairCollection<T, T> single(Collection<T> collection)
    {
        return new PairCollection<>(collection, collection);
    }
}
