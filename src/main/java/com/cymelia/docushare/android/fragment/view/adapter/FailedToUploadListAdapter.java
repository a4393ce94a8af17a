/*
 * Renders each pending or failed document upload as a list row with a file type icon, the document
 * name, an optional location line, upload progress, and cancel and retry buttons, and passes
 * button taps to the two callbacks given by the owning fragment. getView reuses recycled rows
 * through a view holder and binds the upload's current progress state. It then hands the same
 * status to handleCancelRetryUploadButtons, so the buttons always follow the status the progress
 * area shows. Because rows are recycled, each status branch sets every visibility it depends on
 * instead of relying on the layout's defaults.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.FailedToUploadFragment;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.service.UploadService;

import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;

public class FailedToUploadListAdapter extends BaseListAdapter<NewDocumentUpload> {

    private final ExtensionInfoFiller extensionInfoFiller;
    private final FailedToUploadFragment.CancelUploadCallback cancelUploadCallback;
    private final FailedToUploadFragment.RetryUploadCallback retryUploadCallback;
    private final NormalFileSizeFunction fileSizeFunction;

    public FailedToUploadListAdapter(Activity context, List<NewDocumentUpload> data,
                                     FailedToUploadFragment.CancelUploadCallback cancelUploadCallback,
                                     FailedToUploadFragment.RetryUploadCallback retryUploadCallback) {
        super(context, data);

        // Icons are chosen from the extension of a file name, using the app-wide extension type
        // function together with the normal icon set.
        this.extensionInfoFiller = new ExtensionInfoFiller(
                new NormalIconFunction(),
                DocuShareApp.get(context).fileExtensionTypeFunction);
        // Both callbacks are required up front because the click listeners created in getView call
        // them without null checks.
        this.cancelUploadCallback = Preconditions.checkNotNull(cancelUploadCallback);
        this.retryUploadCallback = Preconditions.checkNotNull(retryUploadCallback);
        this.fileSizeFunction = new NormalFileSizeFunction(context);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        UploadItemViewHolder holder;

        // A null convertView means no recycled row is available. A new row is inflated, and its
        // child views are looked up once and kept in a holder stored as the row's tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.new_document_upload_list_item, parent, false);
            holder = new UploadItemViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.retryCancelBtnsGap = convertView.findViewById(R.id.retry_cancel_btns_gap);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.failedUploadTag = (TextView) convertView.findViewById(R.id.failed_upload_tag);
            holder.progressContainer = (ViewGroup) convertView.findViewById(R.id.progress_container);
            holder.progressLabel = (TextView) holder.progressContainer.findViewById(R.id.progress_label);
            holder.progressBar = (ProgressBar) holder.progressContainer.findViewById(R.id.progress_bar);
            holder.cancelButton = (ImageButton) convertView.findViewById(R.id.cancel_btn);
            holder.retryButton = (ImageButton) convertView.findViewById(R.id.retry_btn);
            holder.description = (TextView)convertView.findViewById(R.id.description);

            convertView.setTag(holder);
        } else {
            holder = (UploadItemViewHolder) convertView.getTag();
        }

        final NewDocumentUpload upload = getItem(position);
        String nameSource;

        if(upload.isCreateMediaFlow) {
            // For newly created media the icon follows the content stream file name
            // instead of the document name
            nameSource = String.valueOf(upload.getCMISProperty(PropertyIds.CONTENT_STREAM_FILE_NAME));
        } else {
            nameSource = upload.documentName;
        }

        holder.icon.setImageResource(extensionInfoFiller.icon(nameSource));
        // The displayed name is always the document name, even in the media flow where the icon
        // comes from the content stream file name.
        holder.name.setText(upload.documentName);
        UploadService.ProgressState progressState = upload.progressState;
        // The bar is configured from the progress state on every bind, including states where its
        // container is hidden.
        holder.progressBar.setIndeterminate(progressState.indeterminate);
        holder.progressBar.setMax(progressState.percentMax);
        holder.progressBar.setProgress(progressState.percentProgress);
        // The description view may be absent from the inflated layout, so it is bound only when
        // the lookup found it.
        if(holder.description != null) {
            holder.description.setText(upload.location);
        }
        // A new cancel listener is attached on every bind, so a recycled row cancels the upload
        // now at this position and not the one it showed before.
        holder.cancelButton.setOnClickListener(new ClickListener() {
            protected void click(View view) {
                cancelUploadCallback.onCancelUpload(upload);
            }
        });

        // Example: UPLOADING shows the progress container and a label with the data sent so far,
        // while FAILED hides the whole container and shows the failed tag instead. FAILED and DONE
        // leave the label's visibility alone because its container is hidden.
        switch (progressState.status) {
            case PENDING:
            case PREPARING:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                break;
            case UPLOADING:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.VISIBLE);
                // dataProgress.progress goes through the file size formatter, so the label shows
                // an amount of data while the bar carries the percentage.
                holder.progressLabel.setText(fileSizeFunction.apply(progressState.dataProgress.progress));
                break;
            case FINISHING:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.progressLabel.setVisibility(View.GONE);
                break;
            case FAILED:
                holder.failedUploadTag.setVisibility(View.VISIBLE);
                holder.progressContainer.setVisibility(View.GONE);
                break;
            case DONE:
                holder.failedUploadTag.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.GONE);
                break;

        }
        handleCancelRetryUploadButtons(upload, progressState.status, holder.cancelButton, holder.retryButton, holder.retryCancelBtnsGap);

		return convertView;
	}
    /**
     * Sets the cancel and retry buttons from the status. Cancel stays enabled until the upload is
     * DONE, and retry is shown and enabled only for FAILED. INVISIBLE rather than GONE keeps the
     * retry button's space, so the row layout does not shift between states.
     */
    private void handleCancelRetryUploadButtons(final NewDocumentUpload upload, UploadService.ProgressState.Status status,
                                                ImageButton cancelButton, ImageButton retryButton,
                                                View retryCancelBtnsGap) {
        switch (status) {
            case PENDING:
            case PREPARING:
            case UPLOADING:
            case FINISHING:
                cancelButton.setEnabled(true);
                retryButton.setVisibility(View.INVISIBLE);
                retryButton.setEnabled(false);
                break;
            case FAILED:
                // The retry listener is attached only in the failed state. In every other state
                // the button is disabled and hidden, so a listener left on a recycled row cannot
                // be triggered.
                retryButton.setOnClickListener(new ClickListener() {
                    protected void click(View view) {
                        retryUploadCallback.onRetryUpload(upload);
                    }
                });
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
