/*
 * Backs a list of rows that are either CMIS objects or pending new-document uploads, and hands
 * view creation and filling to a strategy wrapper keyed by the current view mode. Selection is
 * kept as a CMIS object id rather than a position. setSelected stores that id, and getView
 * compares each row against it. The constructor registers a local broadcast receiver for upload
 * progress, which unregisterReceivers releases. The cancel and retry callbacks given to the
 * wrapper let upload rows call back into this adapter, which updates the upload DAOs, talks to
 * UploadService and removes, replaces or redraws rows.
 */
package com.cymelia.docushare.android.fragment.view.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.fragment.view.mode.ViewMode;
import com.cymelia.docushare.android.fragment.view.mode.ViewModeStrategyWrapper;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class ViewModeAdapter extends BaseListAdapter<ItemModel> {

    private final SettingsAwareDateFormatFunction dateFormat;
    private final NormalFileSizeFunction fileSizeFunction;
    public final ViewModeStrategyWrapper viewModeStrategyWrapper;

    /**
     * Id of the selected CMIS object, or null for no selection; it is matched against row ids on
     * every bind.
     */
    private String selectedId;

    /**
     * Applied to each row's info view in getView and toggled through changeInfoIconVisivility.
     */
    private boolean showInfoIcon = true;

    private LocalBroadcastManager broadcastManager;
    private CancelledNewDocumentUploadDao cancelledUploadsDao;
    private NewDocumentUploadDao uploadsDao;

    public interface ItemClickListener {
        void onItemClick(ItemModel itemModel);
    }

    public interface CancelUploadCallback {
        void onCancelUpload(ItemModel itemModel);
    }

    public interface RetryUploadCallback {
        void onRetryUpload(ItemModel itemModel);
    }

    public ViewModeAdapter(Activity activity, ViewMode viewMode, List<ItemModel> data) {
        super(activity, data);
        this.dateFormat = new SettingsAwareDateFormatFunction(activity);
        this.fileSizeFunction = new NormalFileSizeFunction(activity);
        // The two callback fields are declared further down, but instance initializers run right
        // after super(), so both are already non-null when passed here.
        this.viewModeStrategyWrapper = new ViewModeStrategyWrapper(viewMode,
                                                                   DocuShareApp.get(activity).fileExtensionTypeFunction,
                                                                   cancelUploadCallback,
                                                                   retryUploadCallback);
        this.broadcastManager = LocalBroadcastManager.getInstance(activity);
        this.cancelledUploadsDao = new CancelledNewDocumentUploadDao(activity);
        this.uploadsDao = new NewDocumentUploadDao(activity);

        // This registration stays active until unregisterReceivers is called.
        broadcastManager.registerReceiver(uploadNewDocumentProgressReceiver,
                                          new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
    }

    public void setViewMode(ViewMode viewMode) {
        viewModeStrategyWrapper.setViewMode(viewMode);
    }

    /**
     * A null item is ignored, and non-CMIS items leave the previous selection unchanged. A CMIS
     * row whose object is null clears the selection.
     */
    public void setSelected(ItemModel item) {
        if (item == null)
            return;
        switch (item.type) {
        case CMIS_OBJECT:
            selectedId = (item.item1 != null) ? item.item1.getId() : null;
            notifyDataSetChanged();
            break;

        default:
            break;
        }
    }

    /**
     * Resolves the stored id by a linear scan, so it returns null both when nothing is selected
     * and when the selected object is no longer in the data, for example after a reload.
     */
    public CmisObject getSelectedCmisObject() {
        if (selectedId == null) {
            return null;
        }
        for (int position = 0,
                size = data.size();
             position < size;
             position++) {
            ItemModel item = data.get(position);
            if (item.type == ItemModel.Type.CMIS_OBJECT && selectedId.equals(item.item1.getId())) {
                return item.item1;
            }
        }
        return null;
    }

    /**
     * Returns the first CMIS row whose object id ends with the given string, or -1. For example,
     * "abc" matches an object whose id is "x/abc".
     */
    public int getCmisObjectPositionById(String id) {
        for (int position = 0,
                size = data.size();
             position < size;
             position++) {
            ItemModel item = data.get(position);
            if (item.type == ItemModel.Type.CMIS_OBJECT && item.item1.getId().endsWith(id)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Only CMIS object rows are clickable; upload rows stay disabled so taps reach only their own
     * buttons.
     */
    @Override
    public boolean isEnabled(int position) {
        ItemModel item = getItem(position);
        return item.type == ItemModel.Type.CMIS_OBJECT;
    }

    @Override
    public int getItemViewType(int position) {
        ItemModel item = getItem(position);
        // The enum ordinal always lies in 0..values().length-1, matching getViewTypeCount, so the
        // recycled view passed to getView always has this row's type.
        return item.type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemModel.Type.values().length;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ItemModel item = getItem(position);
        // A new view is built only when none is recycled. A recycled view already has the right
        // layout because of getItemViewType.
        if (view == null) {
            view = viewModeStrategyWrapper
                    .createView(item.type, view, layoutInflater, parent);
        }

        // Only CMIS rows can appear selected; every other row type is drawn unselected.
        boolean selected = false;
        switch (item.type) {
        case CMIS_OBJECT:
            selected = Objects.equal(selectedId, item.item1.getId());
            break;

        default:
            break;
        }

        // This is set on every bind because a recycled view keeps the visibility of its previous
        // row. INVISIBLE keeps the icon's space in the layout.
        View info = view.findViewById(R.id.info);
        if (info != null) {
            info.setVisibility(showInfoIcon ? View.VISIBLE : View.INVISIBLE);
        }

        return viewModeStrategyWrapper.fillView(view,
                                                position,
                                                item,
                                                selected,
                                                dateFormat,
                                                fileSizeFunction);
    }

    public void changeInfoIconVisivility(boolean show) {
        // Rows are rebound only when the value actually changes.
        if (showInfoIcon != show) {
            showInfoIcon = show;
            notifyDataSetChanged();
        }
    }

    /**
     * Pairs with the registration in the constructor; without it the receiver stays registered and
     * keeps this adapter referenced.
     */
    public void unregisterReceivers() {
        broadcastManager.unregisterReceiver(uploadNewDocumentProgressReceiver);
    }

    public void setItemInfoListener(ItemClickListener listener) {
        viewModeStrategyWrapper.setOnInfoButtonClickListener(listener);
    }

    /**
     * Records the upload as cancelled, then asks UploadService to stop it. If no receiver marks
     * the request handled, the upload is not running, so its files are deleted here and the
     * discard is broadcast. The row is removed either way.
     */
    private final CancelUploadCallback cancelUploadCallback = new CancelUploadCallback() {
        @Override
        public void onCancelUpload(ItemModel itemModel) {
            Log.d("TAG", "onCancelUpload");

            TrackersFollowAnalytics.sendEventDocuments(getContext(),
                                                       R.string.ga_category_upload,
                                                       R.string.ga_action_cancel_upload);

            NewDocumentUpload upload = itemModel.item2;
            cancelledUploadsDao.put(upload);
            Intent intent = new Intent(UploadService.ACTION_CANCEL_UPLOAD);
            intent.putExtra("id", upload.id);

            // Delivery is synchronous, so any flag a receiver puts on this same Intent can be read
            // back on the next line.
            broadcastManager.sendBroadcastSync(intent);
            boolean intentHandled = intent.getBooleanExtra(UploadService.KEY_CANCEL_UPLOAD_HANDLED,
                                                           false);
            if (!intentHandled) {
                // if the upload is not active just remove the file
                UploadService.removeUploadFile(getContext(), upload);
                if (upload.isAudio) {
                    // we must delete the source file too
                    UploadService.removeSrcFile(upload);
                }
                // Lets receivers of the discard action react to the dropped upload.
                broadcastManager.sendBroadcastSync(new Intent(MainActivity.ACTION_DISCARD_UPLOAD_NEW_DOCUMENT));

            }

            // Runs whether or not the service handled the cancel, so the row disappears in both
            // cases.
            ViewModeAdapter.this.remove(itemModel);
        }
    };

    /**
     * Clears the failed upload's progress, saves it and restarts it. The redraw comes before the
     * service starts, so the row shows its reset state at once.
     */
    private final RetryUploadCallback retryUploadCallback = new RetryUploadCallback() {
        @Override
        public void onRetryUpload(ItemModel itemModel) {
            Log.d("TAG", "onRetryUpload");

            TrackersFollowAnalytics.sendEventDocuments(getContext(),
                                                       R.string.ga_category_upload,
                                                       R.string.ga_action_retry_failed_upload);

            NewDocumentUpload upload = itemModel.item2;
            upload.resetProgressState();
            uploadsDao.put(upload);
            notifyDataSetChanged();
            UploadService.start(getContext(), upload);

        }
    };

    /**
     * Finds the upload row whose id matches the broadcast and updates it. A missing id extra reads
     * as 0.
     */
    private BroadcastReceiver uploadNewDocumentProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("id", 0);
            for (int position = 0,
                    size = data.size();
                 position < size;
                 position++) {
                ItemModel itemModel = data.get(position);
                if (itemModel.type == ItemModel.Type.UPLOAD_NEW_DOCUMENT) {
                    // The method returns after the first matching row, so only one row per upload
                    // id is updated.
                    if (itemModel.item2.id == id) {
                        UploadService.ProgressState progressState = (UploadService.ProgressState) intent.getSerializableExtra("progress_state");
                        if (progressState.status == UploadService.ProgressState.Status.DONE) {
                            // upload finished, put new CmisObject to data at item1.
                            // And don't update progressState.
                            // substitute() method should call notifyDataSetChanged when success.
                            CmisObject document = (CmisObject) intent.getSerializableExtra("document");
                            if (substitute(itemModel, new ItemModel(document))) {
                                return;
                            }
                        }
                        // if upload is not finished or we didn't make substitute() in previous step
                        itemModel.item2.progressState = progressState;
                        // Redraws the row with its new progress, including a DONE state whose
                        // substitution did not happen.
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    };
}
