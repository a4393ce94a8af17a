/*
 * Fetches object type information for a document about to be uploaded and reports a
 * Result<PreUploadDocumentData> to a GetObjectTypeTaskFragmentListener. create stores the
 * pre-upload data in the arguments through PreUploadDocumentState, and onCreate reads it back with
 * the same helper. It then runs a GetObjectTypeTask on the base class session. On completion the
 * result goes through handleTaskResult, and notifyResult forwards it to the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.util.Log;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.PreUploadDocumentState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.GetObjectTypeTask;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

import java.util.Map;

public class GetObjectTypeTaskFragment
        extends BaseTaskFragment<PreUploadDocumentData, GetObjectTypeTaskFragment.GetObjectTypeTaskFragmentListener> {

    public static final String TAG = "GetObjectTypeTaskFragment";

    private GetObjectTypeTask task;

    public static GetObjectTypeTaskFragment create(PreUploadDocumentData data) {
        // onCreate reads this back with PreUploadDocumentState.getPreUploadData, so both helpers
        // must use the same keys; changing one without the other breaks the hand-off.
        Bundle args = PreUploadDocumentState.putPreUploadData(new Bundle(), data);
        return Fragments.setArguments(new GetObjectTypeTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new GetObjectTypeTask(getSession(), getActivity()) {

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Result<PreUploadDocumentData> result) {
                // Only a successful result is inspected. The loop logs each property definition of
                // the returned object type at verbose level and leaves the result unchanged.
                if (result.success) {
                    PreUploadDocumentData data = result.data;
                    Map<String, PropertyDefinition<?>> props = data
                            .getObjectType()
                            .getPropertyDefinitions();
                    for (PropertyDefinition<?> prop: props.values()) {
                        Log.v(GetObjectTypeTaskFragment.TAG, "Prop: " + prop);
                    }
                }
                // Reached on both success and failure, so the base class receives every outcome.
                handleTaskResult(result);
            }
        };
        PreUploadDocumentData data = PreUploadDocumentState.getPreUploadData(getArguments());
        onTaskCreated(task).execute(data);
    }

    @Override
    protected void notifyResult() {
        listener.onGetObjectTypeTaskFinished(result);

    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        // The same message resource is used by ObjectTypeTaskFragment.
        return R.string.fetching_properties_progress_msg;
    }

    public interface GetObjectTypeTaskFragmentListener {
        void onGetObjectTypeTaskFinished(Result<PreUploadDocumentData> result);
    }

}
