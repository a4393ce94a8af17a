/*
 * Runs an ObjectTypeTask for a type id and reports a Result<ObjectTypeTaskData> to an
 * ObjectTypeTaskFragmentListener. create stores the id under KEY_TYPE_ID. onCreate runs the task
 * on the base class session with that id and sends the outcome through handleTaskResult, and
 * notifyResult forwards it to the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.ObjectTypeTask;
import com.cymelia.docushare.android.task.data.ObjectTypeTaskData;
import com.cymelia.docushare.android.task.model.Result;

public class ObjectTypeTaskFragment
        extends BaseTaskFragment<ObjectTypeTaskData, ObjectTypeTaskFragment.ObjectTypeTaskFragmentListener> {

    public static final String TAG = "ObjectTypeTaskFragment";

    /**
     * Public, so code outside the class can refer to this argument key.
     */
    public static final String KEY_TYPE_ID = "type_id";

    private ObjectTypeTask task;

    public static ObjectTypeTaskFragment create(String typeId) {
        Bundle args = new Bundle();
        args.putString(KEY_TYPE_ID, typeId);
        return Fragments.setArguments(new ObjectTypeTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        task = new ObjectTypeTask(getSession(), getActivity()) {

            @Override
            protected void onPostExecute(Result<ObjectTypeTaskData> result) {
                handleTaskResult(result);
            }
        };
        // Reads the id create stored; the task is handed to onTaskCreated before execute is called
        // on its return value.
        onTaskCreated(task).execute(args.getString(KEY_TYPE_ID));
    }

    @Override
    protected void notifyResult() {
        listener.onObjectTypeTaskFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.fetching_properties_progress_msg;
    }

    public interface ObjectTypeTaskFragmentListener {
        void onObjectTypeTaskFinished(Result<ObjectTypeTaskData> result);
    }
}
