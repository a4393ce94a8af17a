/*
 * Shows the new-document uploads that have failed at least once, are not done and have no
 * cancelled record, and lets the user retry or discard them one at a time or all together. Each
 * resume rebuilds the list from the upload store and listens for upload-progress broadcasts until
 * the next pause; each broadcast updates, removes or adds a row. Retry resets the upload's
 * progress, saves it and restarts the upload service. Discard writes a cancelled record, asks the
 * service synchronously to cancel and deletes leftover files itself if the service did not. When
 * the list would become empty, the fragment switches the main activity to its first drawer item
 * instead of showing an empty list.
 */
package com.cymelia.docushare.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.DiscardAllFailedUploadsConfirmationDialog;
import com.cymelia.docushare.android.fragment.view.adapter.FailedToUploadListAdapter;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService;

import java.util.ArrayList;

public class FailedToUploadFragment extends BaseFragment
		implements DiscardAllFailedUploadsConfirmationDialog.DiscardAllFailedUploadsConfirmationDialogListener {

	private static final String TAG = FailedToUploadFragment.class.getSimpleName();

	private ListView listView;
	/**
	 * Rows shown in the list; built once in onCreate and handed to every new list view, because
	 * the retained instance outlives its views.
	 */
	private BaseListAdapter<NewDocumentUpload> adapter;
	private NewDocumentUploadDao dao;
	private CancelledNewDocumentUploadDao cancelledDao;

	public static FailedToUploadFragment create() {
		return new FailedToUploadFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		dao = new NewDocumentUploadDao(getActivity());
		cancelledDao = new CancelledNewDocumentUploadDao(getActivity());
		// The adapter starts empty and is filled by reload on resume; the two callbacks are field
		// initializers, so they are already set when onCreate runs.
		adapter = new FailedToUploadListAdapter(getActivity(), Lists.<NewDocumentUpload>newArrayList(),
				cancelUploadCallback, retryUploadCallback);

		setHasOptionsMenu(true);
		// Retaining the instance keeps the stores and the adapter across configuration changes;
		// onCreateView attaches the same adapter to the new list view.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.fragment_failed_to_upload, container, false);
		listView.setAdapter(adapter);
		return listView;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public String getBackStackTag() {
		return TAG;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();
		// The list is rebuilt from storage on every resume because progress broadcasts sent while
		// paused were never received.
		reload();
		registerLocalReceiver(uploadNewDocumentProgressReceiver,
				new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterLocalReceiver(uploadNewDocumentProgressReceiver);
	}

	@Override
	public void onDrawerClosed() {
		super.onDrawerClosed();
		updateActionBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.failed_to_upload_fragment, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean isDrawerClosed = isDrawerClosed();
		prepareMenuItem(menu, R.id.retry_failed_downloads, isDrawerClosed);
		prepareMenuItem(menu, R.id.discard_all_failed_downloads, isDrawerClosed);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.retry_failed_downloads:
				TrackersFollowAnalytics.sendEventDocuments(getActivity(), R.string.ga_category_upload,
						R.string.ga_action_retry_failed_uploads);
				// The count is read once; retryUpload only notifies and never removes rows, so the
				// indices stay valid through the loop.
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					NewDocumentUpload upload = adapter.getItem(i);
					// Only FAILED rows restart; a row already running again after an earlier retry
					// is skipped.
					if (upload.progressState.status == UploadService.ProgressState.Status.FAILED) {
						retryUpload(upload);
					}
				}
				break;
			case R.id.discard_all_failed_downloads:
				TrackersFollowAnalytics.sendEventDocuments(getActivity(), R.string.ga_category_upload,
						R.string.ga_action_discard_failed_uploads);
				// Nothing is discarded yet; the dialog calls onDiscardAllUploadsConfirmed once the
				// user agrees.
				DiscardAllFailedUploadsConfirmationDialog.show(getChildFragmentManager());
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void reload() {
		Predicate<NewDocumentUpload> filter = new Predicate<NewDocumentUpload>() {
			@Override
			public boolean apply(NewDocumentUpload upload) {
				// For example, an upload that failed once and is now UPLOADING after a retry stays
				// listed, while one that reached DONE or has a cancelled record is dropped.
				return upload.failedOnce && upload.progressState.status != UploadService.ProgressState.Status.DONE
						&& cancelledDao.get(upload.id) == null;
			}
		};
		ArrayList<NewDocumentUpload> data = Lists.newArrayList(Iterables.filter(dao.asList(), filter));

		if (data.isEmpty()) {
			// Posting defers the switch until after the current lifecycle callback has returned.
			showAccounts(true);
		} else {
			adapter.reload(data);
		}
	}

	private void showAccounts(boolean defer) {
		// Progress updates stop first, so a late broadcast cannot change the adapter while the
		// screen is being left.
		unregisterLocalReceiver(uploadNewDocumentProgressReceiver);
		Runnable action = new Runnable() {
			@Override
			public void run() {
				((MainActivity) getActivity()).selectDrawerMenuItem(0);
			}
		};
		if (defer) {
			listView.post(action);
		} else {
			action.run();
		}
	}

	private void updateActionBar() {
		if (isDrawerClosed()) {
			getActivity().getActionBar().setTitle(R.string.failed_to_upload);
		}
	}

	private void retryUpload(NewDocumentUpload upload) {
		// Resetting before saving makes the stored copy and the visible row, which is the same
		// object, both show the upload as restarted.
		upload.resetProgressState();
		dao.put(upload);
		adapter.notifyDataSetChanged();
		UploadService.start(getActivity(), upload);
	}

	private void cancelUpload(NewDocumentUpload upload) {
		// The cancelled record is written first, so reload and the receiver's FAILED branch skip
		// this upload even if the service reports it later.
		cancelledDao.put(upload);
		Intent intent = new Intent(UploadService.ACTION_CANCEL_UPLOAD);
		intent.putExtra("id", upload.id);
		// sendBroadcastSync runs the receivers before returning and hands them this same intent,
		// so the service can set KEY_CANCEL_UPLOAD_HANDLED on it for the next line to read.
		getLocalBroadcastManager().sendBroadcastSync(intent);
		boolean uploadCanceled = intent.getBooleanExtra(UploadService.KEY_CANCEL_UPLOAD_HANDLED, false);
		// the service did not pick up the cancellation, so clean up the files here
		if (!uploadCanceled) {
			UploadService.removeUploadFile(getActivity(), upload);
			// Only audio uploads also have their source file deleted.
			if (upload.isAudio) {
				UploadService.removeSrcFile(upload);
			}
		}
		removeUploadOrShowAccounts(upload);
		getLocalBroadcastManager().sendBroadcastSync(new Intent(MainActivity.ACTION_DISCARD_UPLOAD_NEW_DOCUMENT));
	}

	private void removeUploadOrShowAccounts(NewDocumentUpload upload) {
		// Removing the last row would leave an empty list, so the screen is left at once instead.
		if (adapter.getCount() == 1) {
			showAccounts(false);
		} else {
			adapter.remove(upload);
		}
	}


	public interface RetryUploadCallback {
		void onRetryUpload(NewDocumentUpload upload);
	}

	public interface CancelUploadCallback {
		void onCancelUpload(NewDocumentUpload upload);
	}

	private final RetryUploadCallback retryUploadCallback = new RetryUploadCallback() {
		@Override
		public void onRetryUpload(NewDocumentUpload upload) {
			Log.d(TAG, "onRetryUpload: " + upload);
			TrackersFollowAnalytics.sendEventDocuments(getActivity(), R.string.ga_category_upload,
					R.string.ga_action_retry_failed_upload);
			retryUpload(upload);
		}
	};

	private final CancelUploadCallback cancelUploadCallback = new CancelUploadCallback() {
		@Override
		public void onCancelUpload(NewDocumentUpload upload) {
			Log.d(TAG, "onCancelUpload: " + upload);
			TrackersFollowAnalytics.sendEventDocuments(getActivity(), R.string.ga_category_upload,
					R.string.ga_action_discard_failed_upload);
			cancelUpload(upload);
		}
	};

	private final BroadcastReceiver uploadNewDocumentProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the fragment is resumed and not being removed, for
			// instance after showAccounts has started leaving the screen.
			if (!isResumed() || isRemoving()) {
				return;
			}
			// The id falls back to 0 when the extra is absent.
			int id = intent.getIntExtra("id", 0);
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				NewDocumentUpload upload = adapter.getItem(i);
				if (upload.id == id) {
					// The new state is stored on the row object itself, so the adapter draws it on
					// the next notify.
					UploadService.ProgressState progress = upload.progressState =
							extractProgressState(intent);
					switch (progress.status) {
						case DONE:
							removeUploadOrShowAccounts(upload);
							break;
						default:
							adapter.notifyDataSetChanged();
							break;
					}
					return;
				}
			}
			// The upload is not listed: only a FAILED report adds it, read from the store and
			// skipped if a cancelled record exists, so an upload started elsewhere that fails
			// while this screen is open shows up.
			UploadService.ProgressState progress = extractProgressState(intent);
			if (progress.status == UploadService.ProgressState.Status.FAILED) {
				NewDocumentUpload upload = dao.get(id);
				if (upload != null && cancelledDao.get(id) == null) {
					adapter.add(upload);
				}
			}
		}

		private UploadService.ProgressState extractProgressState(Intent intent) {
			return (UploadService.ProgressState) intent.getSerializableExtra("progress_state");
		}
	};

	@Override
	public void onDiscardAllUploadsConfirmed() {
		Log.d(TAG, "onDiscardAllUploadsConfirmed: resumed = " + isResumed());
		// The loop works on a copy because cancelUpload removes rows from the adapter while it
		// runs.
		for (NewDocumentUpload upload : Lists.newArrayList(adapter.getList())) {
			cancelUpload(upload);
		}
	}
}
