/*
 * Downloads a document through a DocumentTask and shows its progress in a horizontal dialog with a
 * cancel button, then hands the result to a DocumentTaskFragmentListener. Progress updates go to
 * the dialog when one exists and are always kept in lastProgressState. Because the base class
 * rebuilds the dialog on each resume, a new dialog starts from the last known progress. A
 * completed or cancelled result reaches the listener through handleTaskResult.
 */
package com.cymelia.docushare.android.fragment.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.progress.ProgressDialogHelper;
import com.cymelia.docushare.android.task.DocumentTask;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.model.Result;

/**
 * See {@link DocumentTask}
 */
public class DocumentTaskFragment extends BaseTaskFragment<DocumentTaskData, DocumentTaskFragment.DocumentTaskFragmentListener> {
	public static final String TAG = "DocumentTaskFragment";

	/**
	 * Latest progress report from the task, kept so a dialog recreated after a pause can show it
	 * at once; null until the first report.
	 */
	private DocumentTask.ProgressState lastProgressState;
	private DocumentTask task;

	// Selects the progress dialog message
	private boolean refresh;

	public static DocumentTaskFragment create(String accountId, String documentId, boolean viewing) {
		return Fragments.setArguments(new DocumentTaskFragment(), DocumentDataState.put(new Bundle(), accountId, documentId, viewing, false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the dialog is built in onResume, so getProgressDialogMessageResId already
		// sees the right message.
		this.refresh = getArguments().getBoolean(DocumentDataState.KEY_REFRESH);
		String accountId = getArguments().getString(DocumentDataState.KEY_ACCOUNT_ID);

		// The task gets the application context, so it holds no reference to an Activity that may
		// be recreated while this retained fragment keeps running.
		task = (DocumentTask) onTaskCreated(new DocumentTask(getSession(), getActivity().getApplicationContext(), accountId) {
			protected void onPostExecute(final Result<DocumentTaskData> result) {
				handleTaskResult(result);
			};

			// A cancelled task also passes its result to handleTaskResult, so the listener hears
			// back after a cancel as well.
			protected void onCancelled(Result<DocumentTaskData> result) {
				Log.d(TAG, "onCancelled: result = " + result);
				handleTaskResult(result);
			};

			protected void onProgressUpdate(ProgressState... values) {
				// Only the first value of each report is used.
				ProgressState s = values[0];
				if (dialog != null) {
					handleProgress(s, dialog);
				}

				lastProgressState = s;
			};
		});

		task.execute(getArguments().getString(DocumentDataState.KEY_DOCUMENT_ID));
	}

	@Override
	protected void onPrepareProgressDialog(ProgressDialog dialog) {
		// Try to style up the progress dialog and add the "cancel" button
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

		ProgressDialogHelper.setHorizontalProgressStyle(dialog, getActivity());
		dialog.setIndeterminate(false);

		if (lastProgressState != null) {
			// The dialog is not shown yet, so handleProgress may find no button; it checks for
			// null.
			handleProgress(lastProgressState, dialog);
		}
	}

	@Override
	protected void onProgressDialogShown(final ProgressDialog dialog) {
		final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		ProgressDialogHelper.setCancelButtonStyle(cancelBtn, getActivity());

		// A listener set directly on the Button replaces the dialog's own click handling, so a
		// click cancels the task without dismissing the dialog.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled first so repeated taps cannot call cancel twice;
				// cancel(true) also interrupts the running work.
				if (cancelBtn.isEnabled() && !task.isCancelled() && task.getStatus() == AsyncTask.Status.RUNNING) {
					cancelBtn.setEnabled(false);
					Log.d(tag(), "going to cancel the task..");
					task.cancel(true);
				}
			}
		});

		if (lastProgressState != null) {
			handleProgress(lastProgressState, dialog);
		}
		else {
			// Before any progress report, cancelling is not offered and the bar is drawn with max
			// -1 and progress 0.
			cancelBtn.setEnabled(false);
			ProgressDialogHelper.updateProgress(getActivity(), -1L, 0L, dialog);
		}

	}

	private void handleProgress(DocumentTask.ProgressState ps, final ProgressDialog dialog) {
		ProgressDialogHelper.updateProgress(getActivity(), ps.max, ps.progress, dialog);

		final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (cancelBtn != null) {
			// Cancelling stays disabled once the task is cancelled, even if later reports still
			// allow it.
			cancelBtn.setEnabled(ps.allowCancelation && !task.isCancelled());
		}
	}

	@Override
	protected void notifyResult() {
		listener.onDocumentTaskFinished(result);
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		// The message is picked from the refresh flag read in onCreate.
		return refresh ? R.string.document_task_progress_refresh_message : R.string.document_task_progress_message;
	}

	/**
	 * Listener for this {@link Fragment}
	 */
	public interface DocumentTaskFragmentListener {
		void onDocumentTaskFinished(Result<DocumentTaskData> result);
	}
}
