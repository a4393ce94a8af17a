/*
 * Shows documents in a plain list. Each new row is inflated from the list item layout and prepared
 * once, and every row is then filled with the document at its position.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseDocumentListAdapter;
import com.cymelia.docushare.android.model.bean.BaseDocument;

public class DocumentListAdapter<Document extends BaseDocument> extends BaseDocumentListAdapter<Document> {

    public DocumentListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view;
        if (convertView == null) {
            // Preparation runs only on newly inflated views; recycled views have already been
            // prepared and are only filled again.
            view = prepareDocumentView(layoutInflater.inflate(R.layout.files_list_item, parent, false));
        } else {
            view = convertView;
        }
        return fillDocumentView(view, getItem(position));
    }

}
