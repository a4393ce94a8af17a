/*
 * Loads a folder's contents in a background task and hands the result to a
 * FolderTaskFragmentListener, while the base class shows a progress dialog. The goUp flag stored
 * in the arguments picks between two tasks. One is an UpFolderTask, the other a FolderTask. Both
 * share the same parameter and the same result path through handleTaskResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.FolderDataState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.FolderTask;
import com.cymelia.docushare.android.task.UpFolderTask;
import com.cymelia.docushare.android.task.base.BaseFolderTask;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import java.util.ArrayList;

/**
 * See {@link FolderTask}
 */
public class FolderTaskFragment extends BaseTaskFragment<FolderTaskData, FolderTaskFragment.FolderTaskFragmentListener> {
	public static final String TAG = "FolderTaskFragment";
	/**
	 * Typed as BaseFolderTask so it can hold either of the two task kinds chosen in onCreate.
	 */
	private BaseFolderTask task;

	public static FolderTaskFragment create(String folderId, ArrayList<String> parentHierarchy, boolean goUp) {
		// The folder id, path to root and goUp flag are stored under FolderDataState keys, which
		// onCreate reads back.
		return Fragments.setArguments(new FolderTaskFragment(), FolderDataState.put(new Bundle(), folderId, parentHierarchy, goUp, false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Find correct task
		if (args.getBoolean(FolderDataState.KEY_GO_UP)) {
			// Both anonymous subclasses send their result to handleTaskResult, which keeps it
			// until a listener is set and the fragment is resumed.
			task = new UpFolderTask(getSession(), getActivity()) {
				protected void onPostExecute(final Result<FolderTaskData> result) {
					handleTaskResult(result);
				};
			};
		}
		else {
			task = new FolderTask(getSession(), getActivity()) {
				protected void onPostExecute(final Result<FolderTaskData> result) {
					handleTaskResult(result);
				};
			};
		}
		
		// onTaskCreated records whichever task was chosen, so cancelTask can stop it, and returns
		// it so it can be started in the same statement. The parameter carries the folder id and
		// the stored path-to-root list.
		onTaskCreated(task).execute(new FolderTaskParam(args.getString(FolderDataState.KEY_FOLDER_ID), args.getStringArrayList(FolderDataState.KEY_PATH_TO_ROOT)));
	}

	@Override
	protected void notifyResult() {
		listener.onFolderTaskFinished(result);
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		return R.string.folder_task_progress_message;
	}

	/**
	 * Listener for this {@link Fragment}
	 */
	public interface FolderTaskFragmentListener {
		void onFolderTaskFinished(Result<FolderTaskData> result);
	}
}
