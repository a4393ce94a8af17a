/*
 * Carries pre-upload document data and fills in its object type and subtypes by running a
 * GetObjectTypeTaskFragment. The data must arrive in the creating Bundle under a fixed key, and
 * onCreate reports failure when it is missing. A successful task result replaces the held data.
 * isReady then holds only once the data has both an object type and subtypes.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseDataState;
import com.cymelia.docushare.android.fragment.task.GetObjectTypeTaskFragment;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.Result;

public abstract class PreUploadDocumentState extends BaseDataState<PreUploadDocumentData>
        implements GetObjectTypeTaskFragment.GetObjectTypeTaskFragmentListener {

    private static final String KEY_PRE_UPLOAD_DOCUMENT_DATA = "pre_upload_document_data";

    public static Bundle putPreUploadData(@NonNull Bundle bundle, PreUploadDocumentData data) {
        bundle.putParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA, data);
        return bundle;
    }

    public static PreUploadDocumentData getPreUploadData(@NonNull Bundle bundle) {
        return bundle.getParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA);
    }


    protected PreUploadDocumentData preUploadDocumentData;

    public PreUploadDocumentState(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onGetObjectTypeTaskFinished(@NonNull Result<PreUploadDocumentData> result) {
        if (result.success) {
            // Only successful data is kept. On failure the earlier data stays in place, so a later
            // compute starts from it again.
            this.preUploadDocumentData = result.data;
        }
        onTaskFinished(result, findGetObjectTypeTaskFragment());
    }

    @Override
    public boolean onCreate(@NonNull Bundle savedInstanceState) {
        // Any task fragment left from an earlier instance is cleaned before the data is read back.
        clean(findGetObjectTypeTaskFragment());
        preUploadDocumentData = getPreUploadData(savedInstanceState);
        // Returns false when the Bundle has no data. isReady and compute dereference
        // preUploadDocumentData, so they depend on a true return here.
        return preUploadDocumentData != null;
    }

    @Override
    public Bundle onSaveInstanceState(@NonNull Bundle outState) {
        return putPreUploadData(outState, preUploadDocumentData);
    }

    @Override
    public void onResume(@NonNull Bundle ready) {
        super.onResume(ready);
        setListener(this, findGetObjectTypeTaskFragment());
    }

    @Override
    public void onPause(@NonNull Bundle ready) {
        super.onPause(ready);
        setListener(findGetObjectTypeTaskFragment());
    }

    @Override
    public boolean isReady() {
        // An object type alone is not enough: both it and the subtypes list must be set before the
        // state counts as ready.
        return super.isReady() && preUploadDocumentData.getObjectType() != null &&
                preUploadDocumentData.getSubTypes() != null;
    }

    @Override
    public void compute() {
        // With no onPreCompute check here, a task is added whenever setListener returns null for
        // the looked-up fragment. An existing task fragment is reused instead.
        if (null == setListener(this, findGetObjectTypeTaskFragment())) {
            addFragment(this, GetObjectTypeTaskFragment.create(preUploadDocumentData));
        }
    }

    private GetObjectTypeTaskFragment findGetObjectTypeTaskFragment() {
        return (GetObjectTypeTaskFragment) findFragmentByTag(GetObjectTypeTaskFragment.TAG);
    }
}
