/*
 * Lists the versions of a document with label, a marker for the latest version, check-in comment,
 * creator and creation date, and opens a version's details through its info button. getView
 * inflates rows and wires the shared info listener once. On every bind it fills a view holder
 * stored as the row tag and places the bound document on the info button's own tag for the
 * listener to read. Selection is tracked by document id and only affects the row background;
 * getSelectedVersion maps that id back to a document in the current list.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.helpers.ClickListener;

import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;

public class VersionHistoryAdapter extends BaseListAdapter<Document> {

    private final static String TAG = VersionHistoryAdapter.class.getSimpleName();
    /**
     * Required at construction because the info listener calls it without a null check.
     */
    private final ShowVersionInfoCallback showVersionInfoCallback;
    private final DateFormatFunction dateFormat;
    private String selectedId;

    public VersionHistoryAdapter(Context context, List<Document> data, ShowVersionInfoCallback showVersionInfoCallback) {
        super(context, data);

        this.dateFormat = new SettingsAwareDateFormatFunction(context);
        this.showVersionInfoCallback = Preconditions.checkNotNull(showVersionInfoCallback);
    }

    /**
     * Null clears the selection; the refresh redraws the rows so their backgrounds update.
     */
    public void setSelected(Document document){
        selectedId = document != null ? document.getId() : null;

        notifyDataSetChanged();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // The info listener is attached only when a row is created, and a recycled row keeps it.
        // The document it reports comes from the button tag, which every bind rewrites.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.version_history_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.versionLabel = (TextView) convertView.findViewById(R.id.version_label);
            viewHolder.currentVersionTag = convertView.findViewById(R.id.current_version_tag);
            viewHolder.versionComments = (TextView) convertView.findViewById(R.id.version_comments);
            viewHolder.createdBy = (TextView) convertView.findViewById(R.id.created_by);
            viewHolder.creationDate = (TextView) convertView.findViewById(R.id.creation_date);
            viewHolder.lastModifiedBy = (TextView) convertView.findViewById(R.id.last_modified_by);
            viewHolder.lastModificationDate = (TextView) convertView.findViewById(R.id.last_modification_date);
            ImageButton infoButton = (ImageButton) convertView.findViewById(R.id.info);
            infoButton.setOnClickListener(infoButtonListener);
            viewHolder.infoButton = infoButton;

            convertView.setTag(viewHolder);
        }

        // Works for both new and recycled rows, because a new row receives its holder as its tag
        // just above.
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        Document document = getItem(position);
        String property;

        // The version label is inserted into a formatted string resource rather than shown as it
        // is.
        viewHolder.versionLabel.setText(getContext().getString(R.string.version_history_item_label, document.getVersionLabel()));
        viewHolder.currentVersionTag.setVisibility(document.isLatestVersion() ? View.VISIBLE : View.GONE);

        property = document.getCheckinComment();
        // An empty or null comment hides the view, so a recycled row shows no earlier text. The
        // creator and creation date below follow the same rule.
        if(TextUtils.isEmpty(property)) {
            viewHolder.versionComments.setVisibility(View.GONE);
        } else {
            viewHolder.versionComments.setVisibility(View.VISIBLE);
            viewHolder.versionComments.setText(property);
        }

        property = document.getCreatedBy();
        if(TextUtils.isEmpty(property)) {
            viewHolder.createdBy.setVisibility(View.GONE);
        } else {
             viewHolder.createdBy.setVisibility(View.VISIBLE);
            viewHolder.createdBy.setText(property);
        }

        GregorianCalendar creationDate = document.getCreationDate();
        if(creationDate != null) {
            viewHolder.creationDate.setVisibility(View.VISIBLE);
            viewHolder.creationDate.setText(dateFormat.apply(creationDate.getTime()));
        } else {
            viewHolder.creationDate.setVisibility(View.GONE);
        }

        // The last-modified fields are always hidden in this list, although the holder keeps them.
        viewHolder.lastModifiedBy.setVisibility(View.GONE);
        viewHolder.lastModificationDate.setVisibility(View.GONE);

        // The button's plain tag holds the document, separate from the row's tag, which holds the
        // holder.
        viewHolder.infoButton.setTag(document);

        convertView.setBackgroundResource(Objects.equal(selectedId, document.getId()) ? R.drawable.item_selector_selected : R.drawable.item_selector_normal);
        return convertView;
	}

    /**
     * Searches the current data by id. Returns null when nothing is selected or when the selected
     * version is no longer in the list.
     */
    public Document getSelectedVersion() {

        Document selected =  null;

        if(this.selectedId != null) {
            for(int i = 0, l = data.size(); i < l; ++i) {
                Document document = data.get(i);
                if(selectedId.equals(document.getId())) {
                    selected = document;
                    break;
                }
            }
        }

        return selected;
    }

    private static class ViewHolder {
        TextView versionLabel;
        View currentVersionTag;
        TextView versionComments;
        TextView createdBy;
        TextView creationDate;
        TextView lastModifiedBy;
        TextView lastModificationDate;
        ImageButton infoButton;
    }

    public interface ShowVersionInfoCallback {
        public void showInfo(Document version);
    }


    private final View.OnClickListener infoButtonListener = new ClickListener() {
        @Override
        protected void click(View view) {
            // Reads the document placed on the button by the latest bind of its row.
            Document document = (Document)view.getTag();
            Log.d(TAG, "onClick: version id " + document.getId());
            showVersionInfoCallback.showInfo(document);
        }
    };
}
