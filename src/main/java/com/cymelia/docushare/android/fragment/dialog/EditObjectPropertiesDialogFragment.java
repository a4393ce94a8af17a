/*
 * Edits the writable properties of an existing CMIS object and saves them through an
 * EditPropertiesTaskFragment. The object's type and current property values arrive as serialized
 * byte arrays in the arguments; they are deserialized lazily and cached per instance. The form
 * lists only READWRITE properties, seeded from type defaults overlaid with the object's current
 * values unless saved input already exists. The OK click serializes the input and starts the task
 * in the parent fragment's manager. Its result reaches taskListener only while this dialog is
 * resumed, and on success the parent fragment, which must implement
 * EditObjectPropertiesDialogListener, receives the object id.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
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
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.task.EditPropertiesTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.helpers.Bundles;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Serializables;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.task.model.Result;

import java.util.EnumSet;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

public class EditObjectPropertiesDialogFragment extends BasePropertiesDialogFragment implements SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {
	private final static String TAG = "EditObjectPropertiesDialogFragment";
	private final static String KEY_OBJECT_ID = "object_id";
	private final static String KEY_OBJECT_NAME = "object_name";
	private final static String KEY_OBJECT_TYPE = "object_type";
	private final static String KEY_OBJECT_PROPERTIES = "object_properties";
	/**
	 * Only properties the type marks READWRITE are shown and edited; the same set is passed to
	 * both the defaults lookup and buildForm.
	 */
	private final static EnumSet<Updatability> FILTER_READWRITE = EnumSet.of(Updatability.READWRITE);

	private ObjectType cachedObjectType = null;
	private Bundle cachedObjectProperties = null;

	/**
	 * objectType and objectProperties are serialized forms. getObjectType reads the first back
	 * through Serializables, and getObjectProperties reads the second through Bundles.
	 */
	public static void createAndShow(FragmentManager fm, String objectId, String objectName, byte[] objectType, byte[] objectProperties, boolean showAllProperties) {
		create(objectId, objectName, objectType, objectProperties, showAllProperties).show(fm, TAG);
	}

	public static EditObjectPropertiesDialogFragment create(String objectId, String objectName, byte[] objectType, byte[] objectProperties, boolean showAllProperties) {
		Bundle args = new Bundle();
		args.putString(KEY_OBJECT_ID, objectId);
		args.putString(KEY_OBJECT_NAME, objectName);
		args.putByteArray(KEY_OBJECT_TYPE, objectType);
		args.putByteArray(KEY_OBJECT_PROPERTIES, objectProperties);
		// Stored under a literal key; nothing in this class reads it.
		args.putBoolean("show_all_properties", showAllProperties);
		EditObjectPropertiesDialogFragment editObjectProperties = new EditObjectPropertiesDialogFragment();
		return Fragments.setArguments(editObjectProperties, args);
	}

	public interface EditObjectPropertiesDialogListener {
		void onObjectPropertiesEdited(String objectId);
	}

	private EditObjectPropertiesDialogListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Fragment parent = getParentFragment();

		try {
			// Casting a null parent succeeds and leaves listener null. A non-null parent of the
			// wrong type ends in a ClassCastException that names its class.
			listener = (EditObjectPropertiesDialogListener) parent;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + EditObjectPropertiesDialogListener.class);
		}
	}

	@Override
	protected String getTitle() {
		return getString(R.string.edit_object_properties_dialog_title);
	}

	@Override
	public void onViewCreated(View contentView, Bundle savedInstanceState) {
		super.onViewCreated(contentView, savedInstanceState);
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

		Button okButton = (Button) contentView.findViewById(R.id.btn_positive);
		okButton.setBackgroundColor(Color.parseColor("#3B93EC"));
		okButton.setText(R.string.edit_object_properties_dialog_positive_btn_label);
		okButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				TrackersFollowAnalytics.sendEventDocuments(getActivity(), R.string.ga_action_edit_properties);
				Bundle inputProperties = putUserInputToBundle(table, new Bundle(), true);
				// The task fragment goes into the parent fragment's manager, the same one
				// findTaskFragment and the result handler use to look it up and remove it.
				EditPropertiesTaskFragment.add(getObjectId(), Bundles.serialize(inputProperties), getParentFragment().getFragmentManager(), taskListener);
			}
		});

		Bundle state = getState(savedInstanceState);

		if (getInputState(state) == null) {
			Bundle inputState = new Bundle();
			fillWithDefaultPropertyValues(inputState, getFilteredDefinedProperties(getObjectType(), null, FILTER_READWRITE));
			// Defaults are written first and the object's current values are then copied over
			// them. So for a property with default "A" and current value "B" the form starts with
			// "B", while a property the object lacks keeps its default.
			inputState.putAll(getObjectProperties());
			putInputState(state, inputState);
		}

		buildForm(table, getObjectType(), null, FILTER_READWRITE);
		initShowAllPropertiesButton(contentView, state);
		restoreUserInputAndInitMainActionHelper(state, table, okButton);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// taskListener is attached only between onResume and onPause.
		TaskFragments.setListener(taskListener, findTaskFragment());
	}

	@Override
	public void onPause() {
		super.onPause();
		TaskFragments.setListener(null, findTaskFragment());
	}

	/**
	 * Kept in a field so the same listener instance is passed to add, attached in onResume and
	 * detached in onPause.
	 */
	private final EditPropertiesTaskFragment.EditPropertiesTaskFragmentListener taskListener = new EditPropertiesTaskFragment.EditPropertiesTaskFragmentListener() {
		@Override
		public void onEditPropertiesTaskFinished(Result<CmisObject> result) {
			// The task fragment is removed before the result is examined, on both success and
			// failure.
			EditPropertiesTaskFragment.remove(getParentFragment().getFragmentManager());

			if (result.success) {
				showToast(R.string.edit_object_properties_success_toast);
				dismiss();

				// listener is null after onDetach, and also when the parent was null at attach
				// time; in those cases the callback is skipped.
				if (listener != null) {
					listener.onObjectPropertiesEdited(getObjectId());
				}
			} else {
				mainActionHelper.evaluateState();

				// Only a DocuShareException carries an ErrorType for the error dialog; other
				// errors are rethrown as a RuntimeException after the helper state is recomputed.
				if (!(result.error instanceof DocuShareException)) {
					throw new RuntimeException("onEditPropertiesTaskFinished: unexpected error " + result.error);
				}

				DocuShareException exception = (DocuShareException) result.error;
				SimpleErrorDialogFragment.show(EditObjectPropertiesDialogFragment.this, -1, R.string.edit_object_properties_err_dialog_title, exception.errorType);
			}
		}
	};

	private EditPropertiesTaskFragment findTaskFragment() {
		return EditPropertiesTaskFragment.find(getParentFragment().getFragmentManager());
	}

	private String getObjectId() {
		return getArguments().getString(KEY_OBJECT_ID);
	}

	protected String getObjectName() {
		return getArguments().getString(KEY_OBJECT_NAME);
	}

	private ObjectType getObjectType() {
		// Deserialized on first use and then reused; onViewCreated calls this twice.
		if (cachedObjectType == null) {
			cachedObjectType = (ObjectType) Serializables.deserialize(getArguments().getByteArray(KEY_OBJECT_TYPE));
		}

		return cachedObjectType;
	}

	private Bundle getObjectProperties() {
		// Same lazy caching as getObjectType; the cached Bundle is the one whose entries are
		// copied into the initial input state.
		if (cachedObjectProperties == null) {
			cachedObjectProperties = Bundles.deserialize(getArguments().getByteArray(KEY_OBJECT_PROPERTIES));
		}

		return cachedObjectProperties;
	}

	@Override
	public void onSimpleErrorDialogDismissed(int requestCode, Bundle args) {
		Log.d(TAG, "onSimpleErrorDialogDismissed");
	}
}
