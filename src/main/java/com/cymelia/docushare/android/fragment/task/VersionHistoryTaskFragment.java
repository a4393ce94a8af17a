/*
 * Loads the version history of a document and reports a Result<VersionHistoryTaskData> to a
 * VersionHistoryTaskDataListener. create stores the document id and a path-to-root list of strings
 * in the arguments. onCreate packs both into a VersionHistoryTaskParam and runs a
 * VersionHistoryTask on the base class session. The outcome goes through handleTaskResult, and
 * notifyResult forwards it to the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.VersionHistoryTask;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.VersionHistoryTaskParam;

import java.util.ArrayList;

public class VersionHistoryTaskFragment
        extends BaseTaskFragment<VersionHistoryTaskData, VersionHistoryTaskFragment.VersionHistoryTaskDataListener> {

    public static final String TAG = "VersionHistoryTaskFragment";

    /**
     * Both keys carry the class's simple name as a prefix, keeping them apart from keys chosen
     * elsewhere.
     */
    private static final String KEY_DOCUMENT_ID = VersionHistoryTaskFragment.class.getSimpleName() + ".document_id";
    private static final String KEY_PATH_TO_ROOT = VersionHistoryTaskFragment.class.getSimpleName() + ".path_to_root";

    private VersionHistoryTask task;

    public static VersionHistoryTaskFragment create(String documentId, ArrayList<String> pathToRoot) {
        Bundle args = new Bundle();
        args.putString(KEY_DOCUMENT_ID, documentId);
        // Stored as a string ArrayList and read back with getStringArrayList, so the entries reach
        // the task in the order given.
        args.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
        return Fragments.setArguments(new VersionHistoryTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session comes from the base class during onCreate, before the task starts.
        task = new VersionHistoryTask(getSession(), getActivity()) {

            @Override
            protected void onPostExecute(Result<VersionHistoryTaskData> result) {
                handleTaskResult(result);
            }
        };
        Bundle args = getArguments();
        onTaskCreated(task).execute(new VersionHistoryTaskParam(
                args.getString(KEY_DOCUMENT_ID),
                args.getStringArrayList(KEY_PATH_TO_ROOT)));
    }

    @Override
    protected void notifyResult() {
        listener.onVersionHistoryTaskDataFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.version_history_task_progress_message;
    }

    public interface VersionHistoryTaskDataListener {
        void onVersionHistoryTaskDataFinished(Result<VersionHistoryTaskData> result);
    }
}
