/*
 * Builds and fills row views for two kinds of item, a document being uploaded and a CMIS object
 * from the server, using layout ids supplied by each subclass. createView inflates the layout for
 * the item type and caches child views as view tags, and fillView later reads those tags back to
 * bind the item's data, so the two methods must agree on how each type is tagged. Upload rows show
 * progress and cancel/retry buttons driven by the upload status; CMIS rows show name, icon, size,
 * date and summary. Callbacks are stored in fields and read when a button is clicked, so setting
 * them after views are filled still takes effect.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.UploadItemViewHolder;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.IconFunction;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.service.UploadService;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;

/**
 * basic functionality for different view modes
 *
 */
public abstract class BaseModeStrategy implements ModeStrategy {

    /**
     * Resolves icon and extension display for a file name; built once per strategy from the
     * subclass's icon function and the shared extension-type function.
     */
    protected final ExtensionInfoFiller extensionInfoFiller;

    /**
     * Layout resource ids for the outer container, the upload row and the CMIS object row; each
     * subclass passes its own set.
     */
    protected final int layoutResIdContainer;
    protected final int layoutResIdDocumentUpload;
    protected final int layoutResIdCmsiObject;

    /**
     * Read inside click handlers at click time rather than captured, so a null here only logs when
     * the button is pressed.
     */
    protected ViewModeAdapter.ItemClickListener onInfoButtonClickListener;
    protected ViewModeAdapter.CancelUploadCallback cancelUploadCallback;
    protected ViewModeAdapter.RetryUploadCallback retryUploadCallback;


    public BaseModeStrategy(int layoutResIdContainer,
                            int layoutResIdCmsiObject,
                            int layoutResIdDocumentUpload,
                            IconFunction iconFunction,
                            Function<String,FileExtensionType> extensionTypeStrategy) {

        this.layoutResIdContainer = layoutResIdContainer;
        this.layoutResIdCmsiObject = layoutResIdCmsiObject;
        this.layoutResIdDocumentUpload = layoutResIdDocumentUpload;
        
        // The icon function is required; a null one fails here with NullPointerException instead
        // of at the first fill.
        this.extensionInfoFiller = new ExtensionInfoFiller(Preconditions.checkNotNull(iconFunction), extensionTypeStrategy);
    }


    /**
     * inflate document or cmis object depends on @param type
     *
     * @param type      - document upload or cmis object
     * @param inflater - layout inflater fo the root
     * @return - inflated view
     */
    protected View inflateViewByType(ItemModel.Type type, LayoutInflater inflater, ViewGroup viewGroup) {
        Preconditions.checkNotNull(type);

        View result;
        switch (type) {
            case UPLOAD_NEW_DOCUMENT:
                // attachToRoot is false: the parent only supplies layout parameters, and the
                // caller adds the returned view itself.
                result = inflater.inflate(layoutResIdDocumentUpload, viewGroup, false);
                break;
            case CMIS_OBJECT:
                result = inflater.inflate(layoutResIdCmsiObject, viewGroup, false);
                break;
            default:
                throw new IllegalArgumentException("unknown type:" + type.name());
        }

        return result;
    }

    @Override
    public View createView(ItemModel.Type convertViewType, View convertView, LayoutInflater inflater, ViewGroup parent) {
        View v;
        // A null type is rejected inside inflateViewByType before the switch below could
        // dereference it.
        v = inflateViewByType(convertViewType, inflater, parent);

        switch (convertViewType) {
            case UPLOAD_NEW_DOCUMENT:
                //initialize upload item view holder
                UploadItemViewHolder uploadViewHolder = new UploadItemViewHolder();

                // Children are looked up once here and held in the holder, which is stored as the
                // view's single tag and cast back in fillView.
                uploadViewHolder.icon = (ImageView) v.findViewById(R.id.icon);
                uploadViewHolder.retryCancelBtnsGap = v.findViewById(R.id.retry_cancel_btns_gap);
                uploadViewHolder.name = (TextView) v.findViewById(R.id.name);
                uploadViewHolder.failedUploadTag = (TextView) v.findViewById(R.id.failed_upload_tag);
                uploadViewHolder.progressContainer = (ViewGroup) v.findViewById(R.id.progress_container);
                // Progress label and bar are searched inside progressContainer, so that container
                // must exist in the upload layout.
                uploadViewHolder.progressLabel = (TextView) uploadViewHolder.progressContainer.findViewById(R.id.progress_label);
                uploadViewHolder.progressBar = (ProgressBar) uploadViewHolder.progressContainer.findViewById(R.id.progress_bar);
                uploadViewHolder.cancelButton = (ImageButton) v.findViewById(R.id.cancel_btn);
                uploadViewHolder.retryButton = (ImageButton) v.findViewById(R.id.retry_btn);
                uploadViewHolder.description = (TextView) v.findViewById(R.id.description);

                v.setTag(uploadViewHolder);
                break;
            case CMIS_OBJECT:
                // CMIS rows store each child under its own id as key, because fillView reads them
                // with getTag(id); ids missing from a layout yield null tags, which fillView
                // checks for size, description and date.
                v.setTag(R.id.name, v.findViewById(R.id.name));
                v.setTag(R.id.info, v.findViewById(R.id.info));
                v.setTag(R.id.icon, v.findViewById(R.id.icon));
                v.setTag(R.id.extension, v.findViewById(R.id.extension));
                v.setTag(R.id.date, v.findViewById(R.id.date));
                v.setTag(R.id.content, v.findViewById(R.id.content));
                v.setTag(R.id.size, v.findViewById(R.id.size));
                v.setTag(R.id.description, v.findViewById(R.id.description));
                break;
        }
        return v;
    }


    /**
     * fill the @param view by using the data from @param item
     */
    @Override
    public View fillView(View v, int position, final ItemModel item, boolean restricted,
                         DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction) {

        switch (item.type) {
            case UPLOAD_NEW_DOCUMENT:
                //fill view for type UPLOAD_NEW_DOCUMENT
                UploadItemViewHolder uploadItemViewHolder = (UploadItemViewHolder) v.getTag();
                // For this type the base constructor guarantees item2 is set and item1 is null.
                NewDocumentUpload newDocumentUpload = item.item2;

                // The icon is chosen from the content stream file name in the create-media flow
                // and from documentName otherwise, while the visible name is always documentName.
                String documentName = newDocumentUpload.isCreateMediaFlow
                        ? String.valueOf(newDocumentUpload.getCMISProperty(PropertyIds.CONTENT_STREAM_FILE_NAME))
                        : newDocumentUpload.documentName;

                uploadItemViewHolder.icon.setImageResource(extensionInfoFiller.icon(documentName));
                uploadItemViewHolder.name.setText(newDocumentUpload.documentName);

                UploadService.ProgressState progressState = newDocumentUpload.progressState;

                // Progress bar values come straight from the upload's current ProgressState, e.g.
                // percentMax 100 and percentProgress 40 draw a bar 40% full.
                uploadItemViewHolder.progressBar.setIndeterminate(progressState.indeterminate);
                uploadItemViewHolder.progressBar.setMax(progressState.percentMax);
                uploadItemViewHolder.progressBar.setProgress(progressState.percentProgress);

                // Only some layouts have a description view; an absent summary property clears the
                // text by passing null.
                if (uploadItemViewHolder.description != null) {
                    Object obj = newDocumentUpload.getCMISProperty("ds:summary$STRING");
                    uploadItemViewHolder.description.setText(obj != null ? String.valueOf(obj) : null);
                }

                // The listener is rebound on each fill so a click reports the item this fill
                // shows, not an earlier one.
                uploadItemViewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TAG", "cancelButton onClick");
                        if (cancelUploadCallback != null) {
                            cancelUploadCallback.onCancelUpload(item);
                        } else {
                            Log.d("TAG", "cancelButton cancelUploadCallback==null");
                        }
                    }
                });

                // Only UPLOADING shows the label, with bytes sent formatted by fileSizeFunction;
                // FAILED shows the failed tag and hides progress, DONE hides both.
                switch (progressState.status) {
                    case PENDING:
                    case PREPARING:
                        uploadItemViewHolder.failedUploadTag.setVisibility(View.GONE);
                        uploadItemViewHolder.progressContainer.setVisibility(View.VISIBLE);
                        uploadItemViewHolder.progressLabel.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        uploadItemViewHolder.failedUploadTag.setVisibility(View.GONE);
                        uploadItemViewHolder.progressContainer.setVisibility(View.VISIBLE);
                        uploadItemViewHolder.progressLabel.setVisibility(View.VISIBLE);
                        uploadItemViewHolder.progressLabel.setText(fileSizeFunction.apply(progressState.dataProgress.progress));
                        break;
                    case FINISHING:
                        uploadItemViewHolder.failedUploadTag.setVisibility(View.GONE);
                        uploadItemViewHolder.progressContainer.setVisibility(View.VISIBLE);
                        uploadItemViewHolder.progressLabel.setVisibility(View.GONE);
                        break;
                    case FAILED:
                        uploadItemViewHolder.failedUploadTag.setVisibility(View.VISIBLE);
                        uploadItemViewHolder.progressContainer.setVisibility(View.GONE);
                        break;
                    case DONE:
                        uploadItemViewHolder.failedUploadTag.setVisibility(View.GONE);
                        uploadItemViewHolder.progressContainer.setVisibility(View.GONE);
                        break;
                }

                // Button state is delegated so subclasses can lay the buttons out differently for
                // the same status.
                handleCancelRetryUploadButtons(item, progressState.status, uploadItemViewHolder.cancelButton,uploadItemViewHolder.retryButton,
                        uploadItemViewHolder.retryCancelBtnsGap);
                break;
            // Background and icon are first reset to resource 0, which clears them, so a view
            // filled before does not keep the previous item's drawable when the filler or a
            // subclass sets none.
            case CMIS_OBJECT:
                //fill view for type CMIS_OBJECT
                ((View)(v.getTag(R.id.content))).setBackgroundResource(0);
                ((ImageView) v.getTag(R.id.icon)).setImageResource(0);

                CmisObject cmisObject = item.item1;
                // Stays empty for folders, URLs and documents without a content length, so the
                // size view is cleared rather than left stale.
                String size = "";
                // URL objects get the fixed ".url" extension instead of a file name.
                if (CmisObjects.isUrl(cmisObject)) { //check that file is URL
                    extensionInfoFiller.fillView(v, ".url");
                } else {
                    if (cmisObject instanceof Document) {
                        Document document = (Document) cmisObject;
                        extensionInfoFiller.fillView(v, document.getContentStreamFileName());
                        // The length property is a BigInteger and may be absent; e.g. 2048 bytes
                        // is passed to fileSizeFunction as the long 2048.
                        BigInteger sizeInBytes = document.getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH);
                        if (sizeInBytes != null) {
                            size = fileSizeFunction.apply(sizeInBytes.longValue());
                        }
                    }

                    // Folders have no extension, so that view is hidden.
                    if (cmisObject instanceof Folder) {
                        ((View) v.getTag(R.id.extension)).setVisibility(View.GONE);
                    }
                }

                // Size, description and date views exist only in some layouts, hence the null
                // checks on their tags.
                if (v.getTag(R.id.size) != null) {
                    ((TextView) v.getTag(R.id.size)).setText(size);
                }

                if (v.getTag(R.id.description) != null) {
                    // An absent summary shows as empty text.
                    String summary = cmisObject.getPropertyValue("ds:summary$STRING");

                    ((TextView) v.getTag(R.id.description)).setText(Strings.nullToEmpty(summary));
                }

                ((TextView) v.getTag(R.id.name)).setText(cmisObject.getName());

                // getLastModificationDate returns a Calendar; its getTime gives the Date passed to
                // dateFormatFunction.
                if (v.getTag(R.id.date) != null) {
                    ((TextView) v.getTag(R.id.date)).setText(dateFormatFunction.apply(
                            cmisObject.getLastModificationDate().getTime()
                    ));
                }

                ((ImageButton) v.getTag(R.id.info)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TAG", "imageButton onClick");
                        if (onInfoButtonClickListener != null) {
                            onInfoButtonClickListener.onItemClick(item);
                        } else {
                            Log.d("TAG", "cancelButton onInfoButtonClickListener==null");
                        }
                    }
                });
                break;
        }

        return v;
    }

    @Override
    public ContainerViewHolder inflateContainer(LayoutInflater inflater) {
        // Inflated without a parent view; ContainerViewHolder wraps the result for the caller.
        return new ContainerViewHolder(inflater.inflate(layoutResIdContainer, null));
    }

    @Override
    public BaseModeStrategy setCancelUploadCallBack(ViewModeAdapter.CancelUploadCallback callback) {
        // Setters return this so ViewModeStrategyWrapper can chain them when it builds a new
        // strategy.
        this.cancelUploadCallback = callback;
        return this;
    }

    @Override
    public ModeStrategy setRetryUploadCallback(ViewModeAdapter.RetryUploadCallback callback) {
        this.retryUploadCallback = callback;
        return this;
    }

    @Override
    public BaseModeStrategy setOnInfoButtonClickListener(ViewModeAdapter.ItemClickListener listener) {
        this.onInfoButtonClickListener = listener;
        return this;
    }

    /**
     * buttons changes look and enabling/disabling depends on states
     * of cancel upload, retry upload buttons
     */
    protected void handleCancelRetryUploadButtons(final ItemModel item, UploadService.ProgressState.Status status,ImageButton cancelButton,
                                                  ImageButton retryButton,View retryCancelBtnsGap){
        // While an upload is active the retry button is INVISIBLE, which hides it but keeps its
        // space.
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
                // The retry listener is attached only in FAILED; cancel stays enabled so a failed
                // upload can still be cancelled.
                setListenerOnRetryButton(item, retryButton);

                cancelButton.setEnabled(true);

                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                break;
            case DONE:
                // A finished upload can be neither cancelled nor retried.
                cancelButton.setEnabled(false);

                retryButton.setEnabled(false);
                retryButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * method setup click listener on retry button
     */
    protected void setListenerOnRetryButton(final ItemModel item, ImageButton retryButton) {
        // ClickListener's click hook receives the press; the callback field is read at that
        // moment, and a null one only logs.
        retryButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                Log.d("TAG", "retryButton onClick");
                if (retryUploadCallback != null) {
                    retryUploadCallback.onRetryUpload(item);
                } else {
                    Log.d("TAG", "retryButton retryUploadCallback==null");
                }
            }
        });
    }
}
