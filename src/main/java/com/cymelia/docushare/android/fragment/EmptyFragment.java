/*
 * Fragment with no content of its own: create attaches an empty arguments bundle, and
 * getBackStackTag returns a fixed tag for back stack entries.
 */
package com.cymelia.docushare.android.fragment;

import android.os.Bundle;

import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.helpers.Fragments;

public class EmptyFragment extends BaseFragment
{
    private static final String TAG = "EmptyFragment";

    public static EmptyFragment create()
    {
        return Fragments.setArguments(new EmptyFragment(), new Bundle());
    }

    @Override
    public String getBackStackTag()
    {
        return TAG;
    }
}
