/*
 * Deletes the objects with the given ids through a DeleteTask on the current session, showing the
 * progress dialog meanwhile. The result goes to a DeleteTaskFragmentListener once the fragment is
 * resumed and has a listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.DeleteTask;
import com.cymelia.docushare.android.task.data.DeleteTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.DeleteTaskParam;

/**
 * See {@link DeleteTask}
 */
public class DeleteTaskFragment extends BaseTaskFragment<DeleteTaskData, DeleteTaskFragment.DeleteTaskFragmentListener> {
	private static final String KEY_IDS_TO_DELETE = "ids_to_delete";
	public static final String TAG = "DeleteTaskFragment";

	private DeleteTask task;

	/**
	 * The varargs ids are stored as one string array; a call with no ids stores an empty array.
	 */
	public static DeleteTaskFragment create(String... idsToDelete) {
		Bundle b = new Bundle();
		b.putStringArray(KEY_IDS_TO_DELETE, idsToDelete);
		return Fragments.setArguments(new DeleteTaskFragment(), b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// The override sends the result to handleTaskResult, and onTaskCreated records the task so
		// cancelTask can reach it.
		task = (DeleteTask) onTaskCreated(new DeleteTask(getSession(), getActivity()) {
			protected void onPostExecute(final Result<DeleteTaskData> result) {
				handleTaskResult(result);
			};
		});

		task.execute(new DeleteTaskParam(args.getStringArray(KEY_IDS_TO_DELETE)));
	}

	@Override
	protected void notifyResult() {
		listener.onDeleteTaskFinished(result);
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		return R.string.deleting;
	}
	
	/**
	 * Listener for this {@link Fragment}
	 */
	public interface DeleteTaskFragmentListener {
		void onDeleteTaskFinished(Result<DeleteTaskData> result);
	}
}
