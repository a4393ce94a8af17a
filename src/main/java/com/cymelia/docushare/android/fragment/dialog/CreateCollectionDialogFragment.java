/*
 * Shows a properties form for creating a collection of a given CMIS object type under a parent
 * folder, and runs the creation in a CreateCollectionTaskFragment. The object type and parent
 * folder id travel in the fragment arguments set by create. onViewCreated builds the form from the
 * type's create-time properties and seeds defaults only when no saved input exists. The Create
 * click gathers the form input into a Bundle and adds the task fragment, which reports back
 * through onCreateCollectionTaskFinished while this dialog is resumed. On success the fragment
 * shown in main_content is told about the new collection; on failure an error dialog appears.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.task.CreateCollectionTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.ObjectType;

public class CreateCollectionDialogFragment extends BasePropertiesDialogFragment implements CreateCollectionTaskFragment.CreateCollectionTaskFragmentListener, SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {
	private static final String TAG = "CreateCollectionDialogFragment";
	private static final String KEY_OBJECT_TYPE = CreateCollectionDialogFragment.class.getSimpleName() + ".object_type";
	private static final String KEY_PARENT_FOLDER_ID = CreateCollectionDialogFragment.class.getSimpleName() + ".parent_folder_id";
	private Button createButton;

	public interface CreateCollectionDialogListener {
		void onCreateCollectionSuccess(CreateCollectionTaskData data);
	}

	/**
	 * Both values go into the arguments Bundle so that a framework-recreated dialog still has
	 * them, and Fragments.show displays the new instance under TAG.
	 */
	public static void create(FragmentManager fm, ObjectType objectType, String parentFolderId) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_OBJECT_TYPE, objectType);
		args.putSerializable(KEY_PARENT_FOLDER_ID, parentFolderId);
		Fragments.show(fm, new CreateCollectionDialogFragment(), TAG, args);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.create_collection);
	}

	@Override
	public void onViewCreated(View contentView, Bundle savedInstanceState) {
		super.onViewCreated(contentView, savedInstanceState);
		final String parentFolderId = getArguments().getString(KEY_PARENT_FOLDER_ID);
		ObjectType objectType = (ObjectType) getArguments().getSerializable(KEY_OBJECT_TYPE);
		final TableLayout table = (TableLayout) contentView.findViewById(R.id.root);

		Button cancelButton = (Button) contentView.findViewById(R.id.btn_negative);
		cancelButton.setBackgroundColor(Color.parseColor("#BCC2CB"));
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				dismiss();
			}
		});

		createButton = (Button) contentView.findViewById(R.id.btn_positive);
		createButton.setBackgroundColor(Color.parseColor("#3B93EC"));
		createButton.setText(R.string.create);
		createButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				Bundle inputProperties = new Bundle();
				putUserInputToBundle(table, inputProperties, true);
				// The task fragment is registered in this dialog's fragment manager, with this
				// dialog passed as its listener; the same manager is used by
				// findCreateCollectionTaskFragment to look it up and remove it.
				CreateCollectionTaskFragment.add(parentFolderId, inputProperties, getFragmentManager(), CreateCollectionDialogFragment.this);
			}
		});

		Bundle state = getState(savedInstanceState);

		// Defaults are seeded only on first display; when saved input already exists it is left
		// alone so restoreUserInputAndInitMainActionHelper can put the user's edits back.
		if (getInputState(state) == null) {
			Bundle inputState = new Bundle();
			putInputState(state, fillWithDefaultPropertyValues(inputState, getFilteredDefinedProperties(objectType, null, FILTER_CREATE)));
		}

		buildForm(table, objectType, null, FILTER_CREATE);
		initShowAllPropertiesButton(contentView, state);
		restoreUserInputAndInitMainActionHelper(state, table, createButton);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is attached only while the dialog is resumed and is cleared again in
		// onPause.
		TaskFragments.setListener(this, findCreateCollectionTaskFragment());
	}

	@Override
	public void onPause() {
		super.onPause();
		TaskFragments.setListener(null, findCreateCollectionTaskFragment());
	}

	@Override
	public void onCreateCollectionTaskFinished(Result<CreateCollectionTaskData> result) {
		// The task fragment is removed before the outcome is examined, on both success and
		// failure.
		TaskFragments.removeFragment(getFragmentManager(), findCreateCollectionTaskFragment());

		if (result.success) {
			showToast(R.string.collection_has_been_created);

			dismiss();

			// The dialog is dismissed before the notification is sent. The receiver is whatever
			// fragment currently occupies main_content, and nothing is called if it does not
			// implement CreateCollectionDialogListener.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.main_content);
			if (fragment instanceof CreateCollectionDialogListener) {
				CreateCollectionDialogListener newCollectionsDialogListener = (CreateCollectionDialogListener) fragment;
				newCollectionsDialogListener.onCreateCollectionSuccess(result.data);
			}
		} else {
			// Recomputes the main action helper's state after the failed attempt, before the error
			// dialog is shown.
			mainActionHelper.evaluateState();

			// Only a DocuShareException carries the ErrorType needed by the error dialog; any
			// other error is rethrown as a RuntimeException.
			if (!(result.error instanceof DocuShareException)) {
				throw new RuntimeException("onObjectTypeTaskFinished: unexpected error " + result.error);
			}

			ErrorType errorType = ((DocuShareException) result.error).errorType;
			SimpleErrorDialogFragment.show(this, -1, R.string.create_collection, errorType);
		}
	}

	private CreateCollectionTaskFragment findCreateCollectionTaskFragment() {
		return CreateCollectionTaskFragment.find(getFragmentManager());
	}

	@Override
	public void onSimpleErrorDialogDismissed(int requestCode, Bundle args) {
		Log.d(TAG, "onSimpleErrorDialogDismissed");
	}
}
