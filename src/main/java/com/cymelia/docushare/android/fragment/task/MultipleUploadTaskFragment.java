package com.cymelia.docushare.android.fragment.task;

import android.net.Uri;
import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.task.MultipleUploadTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

import java.util.ArrayList;

/**
 * Uploads several documents in one task and reports a list of NewDocumentUpload results.
 */
public class MultipleUploadTaskFragment
        extends BaseTaskFragment<ArrayList<NewDocumentUpload>, MultipleUploadTaskFragment.MultipleUploadTaskFragmentListener> {

    public static final String TAG = "MultipleUploadTaskFragment";

    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_FOLDER_ID = "folder_id";
    private static final String KEY_URIS = "uris";
    private static final String KEY_LOCATION = "location";

    private MultipleUploadTask task;

    /**
     * Creates a task fragment to upload a set of documents to docushare server asynchronously. 
     * @param uris - set of Uris of documents to be uploaded.
     * @param accountId - the identifier of the account to which the documents are being uploaded.
     * @param folderId - the identifier of the folder in which the documents are being uploaded.
     * @param location - the location of the documents to be uploaded.
     */
    public static MultipleUploadTaskFragment create(ArrayList<Uri> uris, String accountId, String folderId, String location) {
        Bundle args = new Bundle();
        // Uri is Parcelable, so the whole list goes into the arguments and is read back in
        // onCreate as ArrayList<Uri>.
        args.putParcelableArrayList(KEY_URIS, uris);
        args.putString(KEY_ACCOUNT_ID, accountId);
        args.putString(KEY_FOLDER_ID, folderId);
        args.putString(KEY_LOCATION, location);
        return Fragments.setArguments(new MultipleUploadTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new MultipleUploadTask(getActivity()) {

            @Override
            protected void onPostExecute(Result<ArrayList<NewDocumentUpload>> result) {
                handleTaskResult(result);
            }
        };
        // All four values come from the arguments set in create(); any value the caller passed as
        // null reaches MultipleUploadTaskParam as null.
        Bundle args = getArguments();
        ArrayList<Uri> list = args.getParcelableArrayList(KEY_URIS);
        onTaskCreated(task).execute(new MultipleUploadTaskParam(
                list, 
                args.getString(KEY_ACCOUNT_ID),
                args.getString(KEY_FOLDER_ID),
                args.getString(KEY_LOCATION)));
    }

    @Override
    protected void notifyResult() {
        // The listener method is onMultipleUpload, not the on...TaskFinished form the other task
        // fragments use.
        listener.onMultipleUpload(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.upload_status_uploading;
    }

    public interface MultipleUploadTaskFragmentListener {
        void onMultipleUpload(Result<ArrayList<NewDocumentUpload>> result);
    }
}
