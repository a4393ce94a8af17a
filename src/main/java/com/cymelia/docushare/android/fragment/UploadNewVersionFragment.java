/*
 * Runs one new-version upload through the upload service while a cancellable progress dialog is
 * shown. It has no view and is added by tag under a parent fragment. When the upload ends, it
 * removes itself and reports the stored upload to the parent. The startUpload flag makes the
 * service start once only: it is true on first creation, cleared on the first resume and saved
 * across recreation. A later resume reads the stored progress instead: a running upload gets the
 * dialog and receiver back, a finished one is reported at once.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.progress.ProgressDialogHelper;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.service.UploadNewVersionService;

public class UploadNewVersionFragment extends Fragment {

	/**
	 * Extra set on a progress broadcast once this fragment has handled its final state; a sender
	 * using sendBroadcastSync can read it back from the same intent.
	 */
	public static final String KEY_TASK_RESULT_PROCESSED = "task_result_processed";

	private static final String TAG = UploadNewVersionFragment.class.getSimpleName();
	private static final String KEY_DATA = UploadNewVersionFragment.class.getSimpleName() + ".data";
	private static final String KEY_START_UPLOAD = UploadNewVersionFragment.class.getSimpleName() + ".start_upload";

	private LocalBroadcastManager broadcastManager;
	private UploadNewVersionListener listener;
	private NewVersionUploadDao newVersionUploadDao;
	private CancelledNewVersionUploadDao cancelledNewVersionUploadDao;

	private NewVersionUpload targetUpload;
	/**
	 * True only until the first resume has started the service; saved in onSaveInstanceState so a
	 * recreated fragment does not start it again.
	 */
	private boolean startUpload;

	private ProgressDialog popup;

	private static UploadNewVersionFragment create(NewVersionUpload data) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_DATA, data);
		UploadNewVersionFragment fragment = new UploadNewVersionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static void createAndShow(FragmentManager fragmentManager, NewVersionUpload data) {
		UploadNewVersionFragment fragment = UploadNewVersionFragment.create(data);
		// Added without a container, so the fragment has no view and is found only by its tag.
		fragmentManager.beginTransaction().add(fragment, TAG).commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		Fragment parent = getParentFragment();
		try {
			// The parent fragment must implement UploadNewVersionListener; otherwise the cast
			// fails and is rethrown naming the parent's class.
			listener = (UploadNewVersionListener) parent;
		} catch (ClassCastException ex) {
			throw new ClassCastException("Parent fragment " + parent.getClass()
					+ " must implement " + UploadNewVersionListener.class);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null state means a fresh add rather than a recreation.
		if (savedInstanceState == null) {
			startUpload = true;
		} else {
			startUpload = savedInstanceState.getBoolean(KEY_START_UPLOAD);
		}
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		newVersionUploadDao = new NewVersionUploadDao(getActivity());
		cancelledNewVersionUploadDao = new CancelledNewVersionUploadDao(getActivity());
		targetUpload = (NewVersionUpload) getArguments().getSerializable(KEY_DATA);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_START_UPLOAD, startUpload);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: startUpload = " + startUpload);
		if (startUpload) {
			// The flag is cleared before starting, so a later resume or a saved state cannot start
			// the service twice.
			startUpload = false;
			startUpload();
		} else {
			// Progress broadcasts are missed while paused, so the stored upload is read to learn
			// its current state.
			NewVersionUpload upload = newVersionUploadDao.get(targetUpload.id);
			if (isInProgress(upload.progressState)) {
				showProgressPopup();
				// Brings the new dialog up to the stored progress before live broadcasts resume.
				updateProgress(upload.progressState);
				registerLocalReceiver(progressReceiver, intentFilter);
			} else {
				removeSelfAndNotifyListener(upload);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog and receiver exist only between resume and pause; onResume rebuilds both when
		// the upload is still running.
		dismissProgressPopup();
		unregisterLocalReceiver(progressReceiver);
	}

	private void updateProgress(UploadNewVersionService.ProgressState state) {
		if (popup == null) {
			return;
		}
		// Phases with no byte counts show an indeterminate bar; UPLOADING switches to a
		// determinate bar with max and progress. DONE and FAILED leave it as is, because the
		// receiver removes the fragment then.
		switch (state.status) {
			case PENDING:
			case PREPARING:
			case FINISHING:
				popup.setIndeterminate(true);
				break;
			case UPLOADING:
				popup.setIndeterminate(false);
				UploadNewVersionService.ProgressState.DataProgress progress = state.dataProgress;
				ProgressDialogHelper.updateProgress(getActivity(), progress.max, progress.progress, popup);
				break;
			case DONE:
			case FAILED:
				break;
			default:
				throw new IllegalStateException("unexpected status " + state.status);
		}
	}

	private void removeSelfAndNotifyListener(NewVersionUpload newVersionUpload) {
		removeSelf();
		listener.onUploadNewVersionFinished(newVersionUpload);
	}

	private void removeSelf() {
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	private boolean isInProgress(UploadNewVersionService.ProgressState state) {
		switch (state.status) {
			case PENDING:
			case PREPARING:
			case UPLOADING:
			case FINISHING:
				return true;
			case DONE:
			case FAILED:
				return false;
			default:
				throw new IllegalStateException("unexpected status " + state.status);
		}
	}

	private void startUpload() {
		showProgressPopup();
		registerLocalReceiver(progressReceiver, intentFilter);
		Activity activity = getActivity();
		Intent intent = new Intent(activity, UploadNewVersionService.class);
		intent.putExtra("new_version_upload", targetUpload);
		activity.startService(intent);
	}

	private void showProgressPopup() {
		// Prevents a second dialog when one is already showing.
		if (popup != null && popup.isShowing()) {
			return;
		}
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.upload_new_version_progress_popup_message));
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "cancel upload new version");
						// The cancelled record is saved before the synchronous cancel broadcast,
						// and the fragment then removes itself without notifying the listener.
						cancelledNewVersionUploadDao.put(targetUpload);
						Intent intent = new Intent(UploadNewVersionService.ACTION_CANCEL_UPLOAD);
						intent.putExtra("id", targetUpload.id);
						broadcastManager.sendBroadcastSync(intent);
						removeSelf();
					}
				});
		ProgressDialogHelper.setHorizontalProgressStyle(progressDialog, getActivity());
		progressDialog.setIndeterminate(true);
		// Back and outside touches cannot close the dialog; only the cancel button can.
		progressDialog.setCancelable(false);
		popup = progressDialog;
		progressDialog.show();
		// The button is styled after show because the dialog creates its buttons only when shown.
		Button neutralButton = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		ProgressDialogHelper.setCancelButtonStyle(neutralButton, getActivity());
	}

	private void dismissProgressPopup() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		broadcastManager.registerReceiver(receiver, filter);
	}

	private void unregisterLocalReceiver(BroadcastReceiver receiver) {
		broadcastManager.unregisterReceiver(receiver);
	}

	private final IntentFilter intentFilter = new IntentFilter(UploadNewVersionService.ACTION_UPLOAD_PROGRESS);
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int processingNewVersionId = intent.getIntExtra("id", 0);
			// Progress for other uploads, or a broadcast with no id (which reads as 0), is
			// ignored.
			if (processingNewVersionId != targetUpload.id) {
				return;
			}
			UploadNewVersionService.ProgressState state = (UploadNewVersionService.ProgressState)
					intent.getSerializableExtra("progress_state");
			if (isInProgress(state)) {
				updateProgress(state);
			} else {
				// Listening stops before removal, so no later broadcast reaches the removed
				// fragment.
				unregisterLocalReceiver(progressReceiver);
				intent.putExtra(KEY_TASK_RESULT_PROCESSED, true);
				// The stored copy is reported rather than targetUpload, which holds the upload as
				// it was passed in when the fragment was created.
				NewVersionUpload processingNewVersion = newVersionUploadDao.get(targetUpload.id);
				removeSelfAndNotifyListener(processingNewVersion);
			}
		}
	};


	public interface UploadNewVersionListener {
		void onUploadNewVersionFinished(NewVersionUpload newVersionUpload);
	}
}
