/*
 * Document picker limited to imported documents. The static start methods launch this activity for
 * a result from a fragment through the base pick activity, which hosts the
 * ImportedDocumentPickFragment that getPickFragment returns.
 */
package com.cymelia.docushare.android.activity;

import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.pick.ImportedDocumentPickFragment;

public class ImportedDocumentPickActivity extends BaseDocumentPickActivity {

    /**
     * Single-selection shortcut that passes multiple as false.
     */
    public static void start(Fragment fragment, int requestCode) {
        ImportedDocumentPickActivity.start(fragment, requestCode, false);
    }

    public static void start(Fragment fragment, int requestCode, boolean multiple) {
        ImportedDocumentPickActivity.start(fragment, ImportedDocumentPickActivity.class, requestCode, multiple);
    }

    @Override
    protected BaseDocumentPickFragment getPickFragment() {
        return new ImportedDocumentPickFragment();
    }
}
