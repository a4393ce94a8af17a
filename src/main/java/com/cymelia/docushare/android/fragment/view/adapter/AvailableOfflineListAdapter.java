/*
 * Fills the offline screen, in list or grid mode, with a mix of finished downloads and downloads
 * still in progress. Finished rows reuse the base class's document views. Rows still downloading
 * use a separate layout with a progress bar and cancel and retry buttons. Each button holds a
 * DataClickListener in its tag, created once per view. Every bind sets the row's Download as that
 * listener's data and installs it as the click listener, so the callbacks receive the download
 * that the row currently shows. Only finished rows are enabled.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragment;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseViewModeDocumentAdapter;
import com.cymelia.docushare.android.fragment.view.item.OfflineItemModel;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.DataClickListener;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.service.DownloadService;

import java.util.List;

public class AvailableOfflineListAdapter extends BaseViewModeDocumentAdapter<OfflineItemModel, DownloadedDocument> {

    private final AvailableOfflineFragment.RetryDownloadCallback retryDownloadCallback;
    private final AvailableOfflineFragment.CancelDownloadCallback cancelDownloadCallback;
    private final NormalFileSizeFunction fileSizeFunction;

    public AvailableOfflineListAdapter(Activity activity, List<OfflineItemModel> documentList,
            ViewModeDocumentFragment.ViewMode viewMode,
            AvailableOfflineFragment.CancelDownloadCallback cancelDownloadCallback,
            AvailableOfflineFragment.RetryDownloadCallback retryDownloadCallback) {

        super(activity, documentList, viewMode);

        this.retryDownloadCallback = retryDownloadCallback;
        this.cancelDownloadCallback = cancelDownloadCallback;
        fileSizeFunction = new NormalFileSizeFunction(activity);
    }

    /**
     * Only a finished download changes the selection; an in-progress item leaves it as it is, and
     * null clears it.
     */
    public void setSelected(final OfflineItemModel offlineItemModel) {
        if (offlineItemModel != null) {
            switch (offlineItemModel.type) {
                case DOWNLOADED:
                    setSelectedDocument(offlineItemModel.item2);
                    break;
                case DOWNLOAD_IN_PROGRESS:
                    break;
            }
        } else {
            setSelectedDocument(null);
        }
    }

    /**
     * In-progress rows get their own view type numbers after the base ones, base for list mode and
     * base+1 for grid mode, so a recycled view passed to getView always has the matching layout.
     */
    @Override
    public int getItemViewType(int position) {
        OfflineItemModel model = getItem(position);

        if (model.type == OfflineItemModel.Type.DOWNLOADED) {
            return super.getItemViewType(position);
        } else {
            return super.getViewTypeCount() + (isViewModeList() ? 0 : 1);
        }
    }

    /**
     * Adds one type per Type value; since Type has at least the two values used here, this covers
     * both extra numbers that getItemViewType returns.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + OfflineItemModel.Type.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        final OfflineItemModel offlineItemModel = getItem(position);
        switch (offlineItemModel.type) {
            case DOWNLOADED:
                // Because view types are kept apart, a non-null convertView here is always a
                // document view.
                view = convertView == null ? inflateDocumentView(parent) : convertView;
                fillDownloadedDocumentView(offlineItemModel.item2, view);
                break;
            case DOWNLOAD_IN_PROGRESS:
                final DownloadItemViewHolder downloadItemViewHolder;
                if (convertView == null) {
                    int layout = isViewModeList() ? R.layout.new_document_upload_list_item : R.layout.new_document_upload_preview_item;
                    view = layoutInflater.inflate(layout, parent, false);
                    downloadItemViewHolder = new DownloadItemViewHolder();
                    FindView findViewHelper = FindView.inView(view);
                    downloadItemViewHolder.icon = findViewHelper.image(R.id.icon);
                    downloadItemViewHolder.name = findViewHelper.text(R.id.name);
                    downloadItemViewHolder.failedDownloadTag = findViewHelper.text(R.id.failed_upload_tag);
                    downloadItemViewHolder.progressContainer = findViewHelper.viewGroup(R.id.progress_container);
                    downloadItemViewHolder.progressLabel =
                            (TextView) downloadItemViewHolder.progressContainer.findViewById(R.id.progress_label);
                    downloadItemViewHolder.progressBar =
                            (ProgressBar) downloadItemViewHolder.progressContainer.findViewById(R.id.progress_bar);
                    downloadItemViewHolder.cancelButton = findViewHelper.imageButton(R.id.cancel_btn);
                    downloadItemViewHolder.retryButton = findViewHelper.imageButton(R.id.retry_btn);

                    // Only stored in the tag here; the listener is bound to a Download and set as
                    // the click listener each time the row is filled.
                    downloadItemViewHolder.cancelButton.setTag(new DataClickListener<Download>() {
                        @Override
                        protected void click(View v, Download data) {
                            cancelDownloadCallback.onCancelDownload(data);
                        }
                    });

                    downloadItemViewHolder.retryButton.setTag(new DataClickListener<Download>() {
                        @Override
                        protected void click(View v, Download data) {
                            retryDownloadCallback.onRetryDownload(data);
                        }
                    });

                    downloadItemViewHolder.description = findViewHelper.text(R.id.description);

                    view.setTag(downloadItemViewHolder);

                    // This text never changes, so it is set once when the view is created; its
                    // visibility is set on each bind.
                    downloadItemViewHolder.failedDownloadTag.setText(R.string.failed_to_download);
                } else {
                    view = convertView;
                    downloadItemViewHolder = (DownloadItemViewHolder) view.getTag();
                }

                fillDownloadInProgressView(downloadItemViewHolder, offlineItemModel.item1);

                break;
            // Returns convertView unchanged, which can be null.
            default:
                view = convertView;
                break;
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        OfflineItemModel offlineItemModel = getItem(position);
        return offlineItemModel.type == OfflineItemModel.Type.DOWNLOADED;
    }

    private void fillDownloadedDocumentView(final DownloadedDocument document, final View view) {
        fillDocumentView(view, document);
        extensionInfoFiller.fillView(view, document.contentFileName);
    }

    /**
     * Linear scan that matches only in-progress rows by download id. Returns null if no row
     * matches.
     */
    public OfflineItemModel getItemByDownloadId(int downloadId) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            OfflineItemModel item = getItem(i);
            if (item.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS && item.item1.id == downloadId) {
                return item;
            }
        }
        return null;
    }

    public boolean removeItemForDownload(final Download download) {
        OfflineItemModel itemToRemove = getItemByDownloadId(download.id);

        if (itemToRemove != null) {
            // Returns the result of the base class's remove. The method returns false when no
            // in-progress row has this download's id.
            return remove(itemToRemove);
        }

        return false;
    }

    private void fillDownloadInProgressView(DownloadItemViewHolder viewHolder, Download download) {
        Download.Properties properties = download.properties;
        viewHolder.icon.setImageResource(extensionInfoFiller.icon(properties.documentFilename));
        viewHolder.name.setText(properties.documentName);

        DownloadService.ProgressState progressState = download.progressState;
        viewHolder.progressBar.setIndeterminate(progressState.indeterminate);
        viewHolder.progressBar.setMax(progressState.percentMax);
        viewHolder.progressBar.setProgress(progressState.percentProgress);

        // Hidden whenever the inflated layout includes this view; the check allows for a layout
        // without one.
        if (viewHolder.description != null) {
            viewHolder.description.setVisibility(View.GONE);
        }

        DataClickListener cancelButtonOnClickListener = (DataClickListener) viewHolder.cancelButton.getTag();
        viewHolder.cancelButton.setOnClickListener(cancelButtonOnClickListener.setData(download));

        // FAILED shows the failure text and hides the whole progress area; DONE hides both. In the
        // other states the progress area stays visible.
        switch (progressState.status) {
            case PENDING:
            case PREPARING:
                viewHolder.failedDownloadTag.setVisibility(View.GONE);
                viewHolder.progressContainer.setVisibility(View.VISIBLE);
                viewHolder.progressLabel.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                viewHolder.failedDownloadTag.setVisibility(View.GONE);
                viewHolder.progressContainer.setVisibility(View.VISIBLE);
                viewHolder.progressLabel.setVisibility(View.VISIBLE);
                // Shows the amount transferred so far, formatted by the file size function.
                viewHolder.progressLabel.setText(fileSizeFunction.apply(progressState.dataProgress.progress));
                break;
            // The progress label is hidden while finishing.
            case FINISHING:
                viewHolder.failedDownloadTag.setVisibility(View.GONE);
                viewHolder.progressContainer.setVisibility(View.VISIBLE);
                viewHolder.progressLabel.setVisibility(View.GONE);
                break;
            case FAILED:
                viewHolder.failedDownloadTag.setVisibility(View.VISIBLE);
                viewHolder.progressContainer.setVisibility(View.GONE);
                break;
            case DONE:
                viewHolder.failedDownloadTag.setVisibility(View.GONE);
                viewHolder.progressContainer.setVisibility(View.GONE);
                break;
        }

        handleCancelRetryButtons(download, progressState.status, viewHolder.cancelButton, viewHolder.retryButton);
    }

    /**
     * Cancel stays enabled in every state except DONE. Retry is shown, enabled and bound to the
     * download only when the download has FAILED. INVISIBLE keeps its space in the layout, so the
     * row does not shift.
     */
    private void handleCancelRetryButtons(final Download download, final DownloadService.ProgressState.Status status,
            final ImageButton cancelButton, final ImageButton retryButton) {

        switch (status) {
            case PREPARING:
            case PENDING:
            case DOWNLOADING:
            case FINISHING:
                cancelButton.setEnabled(true);
                retryButton.setVisibility(View.INVISIBLE);
                retryButton.setEnabled(false);
                break;
            case FAILED:
                // The retry listener is given this download only here; in other states the button
                // is disabled, so the listener's older data is not used.
                final DataClickListener retryButtonOnClickListener = (DataClickListener) retryButton.getTag();
                retryButton.setOnClickListener(retryButtonOnClickListener.setData(download));
                cancelButton.setEnabled(true);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                break;
            case DONE:
                cancelButton.setEnabled(false);
                retryButton.setEnabled(false);
                retryButton.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
