/*
 * Opens the pick screen for documents kept for offline use and sends its result back to the
 * calling fragment. Both start overloads lead to the base class's start, which stores the multiple
 * flag in the intent. The base onCreate then adds the fragment from getPickFragment, but only on
 * first creation.
 */
package com.cymelia.docushare.android.activity;

import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.pick.AvailableOfflineDocumentPickFragment;

/**
 * Document pick screen whose list comes from AvailableOfflineDocumentPickFragment.
 */
public class AvailableOfflineDocumentPickActivity extends BaseDocumentPickActivity {

    public static void start(Fragment fragment, int requestCode) {
        // Defaults to picking a single document.
        AvailableOfflineDocumentPickActivity.start(fragment, requestCode, false);
    }

    public static void start(Fragment fragment, int requestCode, boolean multiple) {
        AvailableOfflineDocumentPickActivity.start(fragment, AvailableOfflineDocumentPickActivity.class, requestCode, multiple);
    }

    @Override
    protected BaseDocumentPickFragment getPickFragment() {
        // Returns a new instance on each call; the base asks for one only when there is no saved
        // state, because after recreation the fragment manager restores the existing one.
        return new AvailableOfflineDocumentPickFragment();
    }
}
