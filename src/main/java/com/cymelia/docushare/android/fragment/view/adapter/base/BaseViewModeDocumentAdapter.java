/*
 * Adds list or preview layouts and highlighting of one selected document on top of the document
 * row base. While a mode is active, every row reports the same view type, 0 for list or 1 for
 * preview, so a ListView never rebinds a row into a recycled view of the other layout. The
 * selected document is tracked by id and shown through the row background set in fillDocumentView.
 * Changing the mode or the selection rebinds all rows.
 */
package com.cymelia.docushare.android.fragment.view.adapter.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.model.bean.BaseDocument;

import java.util.List;

public abstract class BaseViewModeDocumentAdapter<Item, Document extends BaseDocument> extends BaseDocumentListAdapter<Item> {

    /**
     * Decides both the reported view type and the layout that inflateDocumentView uses.
     */
    protected ViewModeDocumentFragment.ViewMode viewMode;
    /**
     * Null means no document is highlighted.
     */
    protected String selectedDocumentId;

    public BaseViewModeDocumentAdapter(Activity activity,
                                       List<Item> data,
                                       ViewModeDocumentFragment.ViewMode viewMode) {
        super(activity, data);
        this.viewMode = viewMode;
    }

    @Override
    public int getItemViewType(int position) {
        // LIST gives type 0 and every other mode gives 1, both below the type count returned next.
        return isViewModeList() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return ViewModeDocumentFragment.ViewMode.values().length;
    }

    /**
     * A null document clears the selection. Rows are rebound even if the id did not change.
     */
    public void setSelectedDocument(Document document) {
        if (document != null) {
            selectedDocumentId = document.id;
        } else {
            selectedDocumentId = null;
        }
        notifyDataSetChanged();
    }

    public void setViewMode(ViewModeDocumentFragment.ViewMode viewMode) {
        // Rows are rebound only on a real change, and the new view type stops old-layout views
        // from being reused.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            notifyDataSetChanged();
        }
    }

    protected boolean isViewModeList() {
        return viewMode == ViewModeDocumentFragment.ViewMode.LIST;
    }

    protected View inflateDocumentView(ViewGroup parent) {
        // Inflated without attaching to the parent, so the ListView can attach it itself;
        // prepareDocumentView then caches its children.
        return prepareDocumentView(layoutInflater.inflate(isViewModeList() ? R.layout.files_list_item :
                                                                             R.layout.files_preview_item,
                                                          parent,
                                                          false));
    }

    @Override
    protected View fillDocumentView(View view, BaseDocument document) {
        super.fillDocumentView(view, document);

        // The background is set on every bind because a recycled view keeps the previous row's
        // highlight.
        view.setBackgroundResource(Objects.equal(selectedDocumentId, document.id) ?
                                           R.drawable.item_selector_selected :
                                           R.drawable.item_selector_normal);
        return view;
    }
}
