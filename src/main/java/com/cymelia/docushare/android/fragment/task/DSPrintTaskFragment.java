/*
 * Runs a DSPrintTask on DSPrintTaskData for one account while the base class shows a progress
 * dialog, then hands the result to a DSPrintTaskFragmentListener. Both inputs are stored in the
 * fragment arguments, and onCreate starts the task a single time.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.DSPrintTask;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.model.Result;

/**
 * See {@link DSPrintTask}
 */
public class DSPrintTaskFragment extends BaseTaskFragment<DSPrintTaskData, DSPrintTaskFragment.DSPrintTaskFragmentListener> {
	public static final String TAG = "DSPrintTaskFragment";
	/**
	 * The prefix keeps these keys apart from other classes' keys, giving for example
	 * "DSPrintTaskFragment.account_id".
	 */
	private static final String KEY_DATA = DSPrintTaskFragment.class.getSimpleName() + ".data";
	private static final String KEY_ACCOUNT_ID = DSPrintTaskFragment.class.getSimpleName() + ".account_id";
	
	private DSPrintTask task;

	public static DSPrintTaskFragment create(DSPrintTaskData data, String accountId) {
		Bundle b = new Bundle();
		b.putSerializable(KEY_DATA, data);
		b.putString(KEY_ACCOUNT_ID, accountId);
		return Fragments.setArguments(new DSPrintTaskFragment(), b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// This task needs no session, only the activity and the account id. handleTaskResult holds
		// its result until a listener is attached and the fragment is resumed.
		task = (DSPrintTask) onTaskCreated(new DSPrintTask(getActivity(), args.getString(KEY_ACCOUNT_ID)) {
			protected void onPostExecute(final Result<DSPrintTaskData> result) {
				handleTaskResult(result);
			};
		});

		// The cast reverses the putSerializable done in create.
		task.execute((DSPrintTaskData) args.getSerializable(KEY_DATA));
	}

	@Override
	protected void notifyResult() {
		listener.onDSPrintTaskFinished(result);
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		return R.string.ds_print_progress_popup_label;
	}
	
	/**
	 * Listener for this {@link Fragment}
	 */
	public interface DSPrintTaskFragmentListener {
		void onDSPrintTaskFinished(Result<DSPrintTaskData> result);
	}
}
