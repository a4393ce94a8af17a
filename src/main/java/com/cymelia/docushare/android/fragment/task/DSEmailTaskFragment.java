/*
 * Runs a DSEmailTask on DSEmailTaskData for one account while the base class shows a progress
 * dialog, then hands the result to a DSEmailTaskFragmentListener. The data and account id travel
 * in the fragment arguments, and the task is started once in onCreate.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.DSEmailTask;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.model.Result;

/**
 * See {@link DSEmailTask}
 */
public class DSEmailTaskFragment extends BaseTaskFragment<DSEmailTaskData, DSEmailTaskFragment.DSEmailTaskFragmentListener> {
	public static final String TAG = "DSEmailTaskFragment";
	/**
	 * Keys are prefixed with the class's simple name, so the data key is
	 * "DSEmailTaskFragment.data".
	 */
	private static final String KEY_DATA = DSEmailTaskFragment.class.getSimpleName() + ".data";
	private static final String KEY_ACCOUNT_ID = DSEmailTaskFragment.class.getSimpleName() + ".account_id";
	
	private DSEmailTask task;

	public static DSEmailTaskFragment create(DSEmailTaskData data, String accountId) {
		Bundle b = new Bundle();
		b.putSerializable(KEY_DATA, data);
		b.putString(KEY_ACCOUNT_ID, accountId);
		return Fragments.setArguments(new DSEmailTaskFragment(), b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Unlike the session-based fragments, this task is built only from the activity and the
		// account id. Its result goes through handleTaskResult, so delivery waits until there is a
		// listener and the fragment is resumed.
		task = (DSEmailTask) onTaskCreated(new DSEmailTask(getActivity(), args.getString(KEY_ACCOUNT_ID)) {
			protected void onPostExecute(final Result<DSEmailTaskData> result) {
				handleTaskResult(result);
			};
		});

		// The cast reverses the putSerializable done in create.
		task.execute((DSEmailTaskData) args.getSerializable(KEY_DATA));
	}

	@Override
	protected void notifyResult() {
		listener.onDSEmailTaskFinished(result);
		
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		return R.string.ds_email_progress_popup_label;
	}
	
	/**
	 * Listener for this {@link Fragment}
	 */
	public interface DSEmailTaskFragmentListener {
		void onDSEmailTaskFinished(Result<DSEmailTaskData> result);
	}
}
