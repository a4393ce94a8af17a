package com.cymelia.docushare.android.fragment.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.Session;

/**
 * The idea is to show the progress dialog while Task is running and dismiss it when it ends.
 * Any UI interaction with the Task results should be done by the consumer which provides
 * the {@link Listener} for this fragment.
 * 
 * @param <Data>
 *            the normalized Task results.. which can be (always) interpreted from any Task's
 *            {@link Result} object.. see {@link #handleTaskResult(Result)}
 * @param <Listener>
 *            it's on usage of whoever invokes methods of this base Fragment class
 *            so that when the Task ends the result ({@link Data}) is passed here and then to
 *            a interested Listener
 */
public abstract class BaseTaskFragment<Data, Listener> extends Fragment {

	protected DataTask<?, ?, ?> baseTask;
	protected ProgressDialog dialog;
	
	protected Listener listener;
	protected Result<Data> result;

	public BaseTaskFragment() {
		/* Empty Constructor */
	}

	/**
	 * Together with {@link Fragment#setRetainInstance(boolean)} and most of the tasks in this app
	 * this fragment will run the Task in background when the app changes orientation. Preventing
	 * the data to be lost between fragment recreates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the running task and any pending result survive activity recreation, such as
		// an orientation change. onCreate runs once per instance, so subclasses start their task
		// only once.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		Log.d(tag(), "onResume");
		super.onResume();
		// A result that arrived while paused is delivered here instead of showing the dialog. The
		// null check keeps a second dialog from being stacked on one that is already open.
		if (!consumeResult() && dialog == null) {
			dialog = createProgressDialog();
			onPrepareProgressDialog(dialog);
			dialog.show();
			onProgressDialogShown(dialog);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause so the dialog never outlives its activity. Clearing it lets the next
		// onResume build a fresh dialog for the new activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Set a {@link Listener} to this TaskFragment. Typically the Activity which
	 * interacts with this fragment
	 * 
	 * @param listener
	 *            the listener. Can be <code>null</code> (a dispose usage may occur)
	 * @return this {@link BaseTaskFragment}
	 */
	public BaseTaskFragment<Data, Listener> setListener(Listener listener) {
		Log.d(tag(), "setListener: " + listener);
		this.listener = listener;
		consumeResult();
		return this;
	}

	/**
	 * 
	 * @return <code>true</code> if a {@link Result} was already consumed by the {@link Listener}. Otherwise
	 *         <code>false</code>
	 */
	private boolean consumeResult() {
		// Delivery needs a result, a listener and a resumed fragment. Whichever of
		// handleTaskResult, setListener or onResume completes the set delivers it. Clearing the
		// result makes delivery happen once. Delivery does not dismiss the dialog; only onPause
		// does.
		if (result != null && listener != null && isResumed()) {
			notifyResult();
			result = null;
			return true;
		}

		return false;
	}

	/**
	 * Handle the {@link Task} {@link Result} which will invoke {@link #notifyResult()}
	 * 
	 * @param result
	 *            the task {@link Result}
	 */
	protected void handleTaskResult(Result<Data> result) {
		Log.d(tag(), "handleTaskResult: " + result);
		this.result = result;
		consumeResult();
	}

	/**
	 * Here is where the TaskFragment will consume a Task {@link Result} from the Task itself
	 */
	protected abstract void notifyResult();

	/**
	 * 
	 * @return the Session to be used with any task
	 */
	protected Session getSession() {
		return DocuShareApp.get(getActivity()).loginTaskData.session;
	}

	/**
	 * 
	 * @return a default progress dialog
	 */
	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(null);
		dialog.setMessage(getString(getProgressDialogMessageResId()));
		dialog.setIndeterminate(true);
		// Not cancelable, so the back key cannot close the dialog while the task runs.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(null);
		return dialog;
	}

	/**
	 * Override in order to customize the progress dialog, to add any custom button or
	 * to do additional configuration on the dialog.<br>
	 * The default implementation is to do nothing.
	 * 
	 * @param dialog
	 *            the progress dialog
	 */
	protected void onPrepareProgressDialog(ProgressDialog dialog) {
		/* Empty method. */
	}

	/**
	 * It's just like {@link #onPrepareProgressDialog(ProgressDialog)} but the
	 * dialog is already shown at the time that this method is called, that is,
	 * you have some guarantees when processing the dialog (such as dialog's internal
	 * fields and widgets being created internally)
	 * 
	 * @param dialog
	 */
	protected void onProgressDialogShown(ProgressDialog dialog) {
		/* Empty method */
	}

	/**
	 * Cancel the current task or does nothing when there is no task running.
	 */
	public void cancelTask() {
		if (baseTask != null) {
			// cancel(true) allows the worker to be interrupted. Clearing the field makes a second
			// call a no-op.
			baseTask.cancel(true);
			baseTask = null;
		}
	}

	/**
	 * Override when a new Task is created just to track this fragment reference
	 * 
	 * @param baseTask
	 *            the custom Task
	 */
	protected <T1, T2, T3> DataTask<T1, T2, T3> onTaskCreated(DataTask<T1, T2, T3> baseTask) {
		// Subclasses pass every new task through here so cancelTask can reach it.
		this.baseTask = baseTask;
		return baseTask;
	}

	/**
	 * SubClass must implement it in order to return the resource which represents the text
	 * to be displayed by the progress dialog when running this task.
	 * 
	 * @return the progress dialog message resource identifier
	 */
	protected abstract int getProgressDialogMessageResId();

	/**
	 * A String which identifies the current running fragment<br>
	 * Should be defined as <code>public static final String TAG</code>
	 * 
	 * @return this Fragment TAG.
	 */
	abstract public String tag();

}
