/*
 * Holds the state for loading one document of an account through a DocumentTaskFragment, on top of
 * OkOnErrorDataState. The account id, document id, refresh and force-compute flags travel in a
 * Bundle that put writes and onCreate reads back. compute starts a task or reattaches to a running
 * one, and onDocumentTaskFinished records the outcome before handing it to the base class. isReady
 * compares the held result with the requested document id, so a result for another document is not
 * treated as ready. The task listener is attached in onResume and detached in onPause.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.OkOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.DocumentTaskFragment;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.model.Result;

public abstract class DocumentDataState extends
		OkOnErrorDataState<DocumentTaskData> implements
		DocumentTaskFragment.DocumentTaskFragmentListener {
	private static final String TAG = "DocumentDataState";

	/**
	 * Passing this as the document id makes onCreate clear the current document instead of keeping
	 * it.
	 */
	public static final String VALUE_REMOVE_DOCUMENT = "";

	public static final String KEY_ACCOUNT_ID = DocumentDataState.class
			.getSimpleName() + ".account_id";
	public static final String KEY_DOCUMENT_ID = DocumentDataState.class
			.getSimpleName() + ".document_id";
	public static final String KEY_REFRESH = DocumentDataState.class
			.getSimpleName() + ".refresh";
	
	private static final String KEY_FAILED_DOCUMENT_ID = DocumentDataState.class
			.getSimpleName() + ".failed_document_id";
	private static final String KEY_FORCE_COMPUTE = DocumentDataState.class
			.getSimpleName() + ".force_compute";

	/**
	 * A null documentId makes onCreate keep the current document; to clear it, pass
	 * VALUE_REMOVE_DOCUMENT.
	 */
	public static Bundle put(Bundle target, String accountId, String documentId,
			boolean refresh, boolean forceCompute) {
		target.putString(KEY_ACCOUNT_ID, accountId);
		target.putString(KEY_DOCUMENT_ID, documentId);
		target.putBoolean(KEY_REFRESH, refresh);
		target.putBoolean(KEY_FORCE_COMPUTE, forceCompute);
		return target;
	}

	private String accountId;
	private String documentId;
	private String failedDocumentId;
	private boolean refresh;
	private boolean forceCompute;

	public DocumentDataState(Fragment fragment) {
		super(fragment, TAG, R.string.error_title_reading_document);
	}

	@Override
	public void onDocumentTaskFinished(Result<DocumentTaskData> result) {
		if (result.success) {
			// The refresh flag is copied into the data before it is cleared below, so whoever
			// receives the result can tell it came from a refresh.
			result.data.refresh = refresh;
			failedDocumentId = null;
		} else {
			// Remembering which document failed lets isReady accept the error as the settled
			// result for that id.
			failedDocumentId = documentId;
		}
		// Both flags are cleared whether the task succeeded or failed; otherwise isReady would
		// keep returning false.
		refresh = false;
		forceCompute = false;
		onTaskFinished(result, findDocumentTaskFragment());
	}

	@Override
	public boolean onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clean(findDocumentTaskFragment());

		// savedInstanceState must not be null; missing string keys leave the current field value
		// in place.
		accountId = savedInstanceState.getString(KEY_ACCOUNT_ID, accountId);
		failedDocumentId = savedInstanceState.getString(
				KEY_FAILED_DOCUMENT_ID, failedDocumentId);

		// Missing or null keeps the current id, VALUE_REMOVE_DOCUMENT clears it, and any other
		// value replaces it.
		String restoredDocumentId = savedInstanceState.getString(KEY_DOCUMENT_ID, documentId);
		if (restoredDocumentId != null) {
			documentId = VALUE_REMOVE_DOCUMENT.equals(restoredDocumentId) ? null : restoredDocumentId;
		}
		// Unlike the strings, missing booleans become false rather than keeping their current
		// values.
		refresh = savedInstanceState.getBoolean(KEY_REFRESH);
		forceCompute = savedInstanceState.getBoolean(KEY_FORCE_COMPUTE);

		return true;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_FAILED_DOCUMENT_ID, failedDocumentId);
		return put(outState, accountId, documentId, refresh, forceCompute);
	}

	@Override
	public void onResume(Bundle savedInstanceState) {
		super.onResume(savedInstanceState);
		setListener(this, findDocumentTaskFragment());
	}

	@Override
	public void onPause(Bundle savedInstanceState) {
		super.onPause(savedInstanceState);
		setListener(findDocumentTaskFragment());
	}

	@Override
	public boolean isReady() {
		// Checks run in order: a pending refresh or force-compute always means a reload, and no
		// document with no result counts as ready.
		if (refresh || forceCompute) {
			return false;
		} else if (documentId == null && result == null) {
			return true;
		} else if (result == null || showError) {
			return false;
		} else if (result.success) {
			// A successful result for document "A" while documentId is "B" is not ready, so
			// compute loads "B".
			return result.data.cmisDocumentId.equals(documentId);
		} else {
			return Objects.equal(failedDocumentId, documentId);
		}
	}

	@Override
	public void compute() {
		// With no document, no task runs: the result is dropped and readiness is reported at once
		// with null.
		if (documentId == null) {
			result = null;
			onReady(null);
		} else if (onPreCompute()) {
			// A new task fragment is added only when setListener returns null.
			if (setListener(this, findDocumentTaskFragment()) == null) {
				addFragment(this, DocumentTaskFragment.create(accountId, documentId, refresh));
			}
		}
	}

	private DocumentTaskFragment findDocumentTaskFragment() {
		return (DocumentTaskFragment) findFragmentByTag(DocumentTaskFragment.TAG);
	}

}
