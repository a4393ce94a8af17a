/*
 * Shows imported documents in a list and leaves inflation and binding to the view-mode-aware base
 * adapter. getView inflates a new document row only when none is recycled, then fills the row with
 * the document at the given index, whether the row is new or reused.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseViewModeDocumentAdapter;
import com.cymelia.docushare.android.model.bean.ImportedDocument;

import java.util.List;

public class ImportedListAdapter extends BaseViewModeDocumentAdapter<ImportedDocument, ImportedDocument> {

    public ImportedListAdapter(final Activity context, List<ImportedDocument> data,
            ViewModeDocumentFragment.ViewMode mode) {
        super(context, data, mode);
    }

    public View getView(int index, View view, ViewGroup parent) {

        if (null == view) {
            view = inflateDocumentView(parent);
        }
        final ImportedDocument child = getItem(index);

        return fillDocumentView(view, child);
    }
}
