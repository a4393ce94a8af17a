package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.OverwriteAudioConfirmationDialog;
import com.cymelia.docushare.android.fragment.dialog.property.DocumentTypePropertyDefnition;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.DocumentMediaType;

import java.io.File;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;

/**
 * Properties form shown before a document is uploaded. It offers the creatable properties of the
 * chosen object type and a document type choice; a photo also gets its preview and a resize
 * choice, and audio is recorded here. The parent fragment gets the result.
 *
 * The instance is retained, so a recording in progress survives a configuration change.
 */
public class UploadDocumentPropertiesDialogFragment extends BasePropertiesDialogFragment implements
		RecordAudioState.RecordAudioErrorListener, RecordAudioState.OverwriteAudioListener,
		OverwriteAudioConfirmationDialog.OverwriteAudioConfirmationDialogListener {
	private static final String TAG = "UploadDocumentPropertiesDialogFragment";
	private static final String KEY_PRE_UPLOAD_DOCUMENT_DATA = UploadDocumentPropertiesDialogFragment.class.getSimpleName() + ".pre_upload_document_data";
	private static final String KEY_USER_INPUT = UploadDocumentPropertiesDialogFragment.class.getSimpleName() + ".user_input";
	/**
	 * Offered photo sizes in percent. The upload re-encodes a photo at any of them, 100 included,
	 * since a photo's uri is a plain path that only the resize path opens.
	 */
	private static final int[] RESIZE_PERCENTS = {100, 75, 50, 25};

	public interface UploadDocumentPropertiesDialogListener {
		void onUploadDocumentPropertiesDialogCancelled(PreUploadDocumentData preUploadDocumentData);

		void onUploadDocumentPropertiesDialogOk(PreUploadDocumentData preUploadDocumentData);

		/**
		 * userInput holds what was entered so far; it is to be passed back to createAndShow for
		 * the dialog of the new type.
		 */
		void onUploadObjectTypeChanged(ObjectType objectType, PreUploadDocumentData data, Bundle userInput);
	}

	/**
	 * userInput is null for a new upload, or the bundle given to onUploadObjectTypeChanged.
	 */
	public static void createAndShow(FragmentManager fm, PreUploadDocumentData preUploadDocumentData, Bundle userInput) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA, preUploadDocumentData);
		args.putBundle(KEY_USER_INPUT, userInput);
		args.putBoolean(KEY_SHOW_ALL_PROPERTIES, userInput != null && userInput.getBoolean(KEY_SHOW_ALL_PROPERTIES));
		Fragments.show(fm, new UploadDocumentPropertiesDialogFragment(), TAG, args);
	}

	private UploadDocumentPropertiesDialogListener listener;
	private PreUploadDocumentData preUploadDocumentData;
	private TableLayout table;
	private RecordAudioState recordAudioState;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Fragment parent = getParentFragment();

		try {
			listener = (UploadDocumentPropertiesDialogListener) parent;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + UploadDocumentPropertiesDialogListener.class);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		preUploadDocumentData = getArguments().getParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA);
	}

	@Override
	protected String getTitle() {
		return getString(preUploadDocumentData.mediaType.getDialogTitleResId());
	}

	@Override
	public void onViewCreated(View contentView, Bundle savedInstanceState) {
		super.onViewCreated(contentView, savedInstanceState);
		table = (TableLayout) contentView.findViewById(R.id.root);

		Button cancelButton = (Button) contentView.findViewById(R.id.btn_negative);
		cancelButton.setBackgroundColor(Color.parseColor("#BCC2CB"));
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				onUploadCancelled();
				dismiss();
			}
		});

		Button okButton = (Button) contentView.findViewById(R.id.btn_positive);
		okButton.setBackgroundColor(Color.parseColor("#3B93EC"));
		okButton.setText(R.string.ok);
		okButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				onUploadOk();
			}
		});

		ObjectType objectType = preUploadDocumentData.getObjectType();
		DocumentTypePropertyDefnition documentTypeDefinition =
				new DocumentTypePropertyDefnition(getObjectTypeChoices(objectType), objectType);

		Bundle state = getState(savedInstanceState);

		// Without saved input the form starts from the input kept over an object type change, or
		// from the defaults and the prepared title. Defaults only fill keys that are missing.
		if (getInputState(state) == null) {
			Bundle userInput = getArguments().getBundle(KEY_USER_INPUT);
			Bundle keptInput = userInput != null ? getInputState(userInput) : null;
			Bundle inputState = keptInput != null ? new Bundle(keptInput) : new Bundle();
			fillWithDefaultPropertyValues(inputState, getFilteredDefinedProperties(objectType, documentTypeDefinition, FILTER_CREATE));
			if (keptInput == null) {
				fillNameField(inputState, preUploadDocumentData.documentTitle);
			}
			putInputState(state, inputState);
		}

		buildForm(table, objectType, documentTypeDefinition, FILTER_CREATE);
		switch (preUploadDocumentData.mediaType) {
			case PHOTO:
				addPhotoRows();
				break;
			case AUDIO:
				addAudioRow();
				break;
			default:
		}
		initShowAllPropertiesButton(contentView, state);
		restoreUserInputAndInitMainActionHelper(state, table, okButton);
		if (recordAudioState != null) {
			recordAudioState.setMainActionHelper(mainActionHelper);
		}
	}

	/**
	 * The subtypes plus the current type, so the type selected at start is one of the choices.
	 */
	private SortedMap<String, ObjectType> getObjectTypeChoices(ObjectType objectType) {
		SortedMap<String, ObjectType> choices = new TreeMap<String, ObjectType>(String.CASE_INSENSITIVE_ORDER);
		choices.putAll(preUploadDocumentData.getSubTypes());
		choices.put(objectType.getDisplayName(), objectType);
		return choices;
	}

	/**
	 * Adds a row above the properties. The rows carry no property tag, so saving, restoring and
	 * the optional section skip them.
	 */
	private void addRow(int index, View... views) {
		TableRow row = new TableRow(getActivity());
		for (View view : views) {
			row.addView(view);
		}
		table.addView(row, index);
	}

	private void addPhotoRows() {
		List<Choice<Integer>> choices = Lists.newArrayList();
		for (int percents : RESIZE_PERCENTS) {
			ChoiceImpl<Integer> choice = new ChoiceImpl<Integer>();
			choice.setDisplayName(percents + "%");
			choice.setValue(percents);
			choices.add(choice);
		}
		final Spinner resizeSpinner = new Spinner(getActivity());
		initSpinner(resizeSpinner, choices);
		if (preUploadDocumentData.resizeSpinnerPosition != PreUploadDocumentData.NO_RESIZE_SPINNER_POSITION) {
			resizeSpinner.setSelection(preUploadDocumentData.resizeSpinnerPosition);
		}
		resizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Kept in the data, so the choice survives recreation and an object type change.
				preUploadDocumentData.resizeSpinnerPosition = position;
				preUploadDocumentData.resizeImagePercents = RESIZE_PERCENTS[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		addRow(0, resizeSpinner);

		// Added last at the top, so the preview comes first.
		if (preUploadDocumentData.getPreview() != null) {
			ImageView preview = new ImageView(getActivity());
			preview.setAdjustViewBounds(true);
			preview.setImageBitmap(preUploadDocumentData.getPreview());
			addRow(0, preview);
		}
	}

	private void addAudioRow() {
		Button recordBtn = new Button(getActivity());
		Button playBtn = new Button(getActivity());
		recordBtn.setText(R.string.audio_record);
		playBtn.setText(R.string.audio_play);
		TextView timerView = new TextView(getActivity());
		addRow(0, recordBtn, playBtn, timerView);

		final String audioFilePath = Uri.parse(preUploadDocumentData.uri).getPath();
		if (recordAudioState == null) {
			recordBtn.setBackgroundResource(R.drawable.btn_audio_record_start);
			playBtn.setBackgroundResource(R.drawable.btn_audio_playback_start);
			recordAudioState = new RecordAudioState(recordBtn, playBtn, audioFilePath, this, this, timerView);
		} else {
			recordAudioState.attachUI(recordBtn, playBtn, timerView);
		}

		// Nothing can be uploaded until a recording is finished.
		addRequiredPropertyReadyStateProvider(new ReadyStateProvider() {
			@Override
			public boolean isReady() {
				return !recordAudioState.isRecording() && new File(audioFilePath).exists();
			}
		});
	}

	private void onUploadOk() {
		Bundle propertyValues = putUserInputToBundle(table, new Bundle(), true);
		// Captured media get a content stream file name with the source file's extension.
		String name = propertyValues.getString(PropertyIds.NAME);
		if (DocumentMediaType.isMediaType(preUploadDocumentData.mediaType) && name != null) {
			propertyValues.putString(PropertyIds.CONTENT_STREAM_FILE_NAME, appendSourceExtension(name));
		}
		preUploadDocumentData.propertyValues = propertyValues;

		UploadDocumentPropertiesDialogListener dialogListener = listener;
		dismiss();
		if (dialogListener != null) {
			dialogListener.onUploadDocumentPropertiesDialogOk(preUploadDocumentData);
		}
	}

	/**
	 * The extension is not appended twice, e.g. "Photo.jpg" stays "Photo.jpg" for a jpg source.
	 */
	private String appendSourceExtension(String name) {
		String extension = preUploadDocumentData.srcMediaFileExtension;
		if (Strings.isNullOrEmpty(extension) || extension.equalsIgnoreCase(Files.getFileExtension(name))) {
			return name;
		}
		return name + "." + extension;
	}

	private void onUploadCancelled() {
		if (recordAudioState != null) {
			recordAudioState.onUploadCancel();
		}
		if (listener != null) {
			listener.onUploadDocumentPropertiesDialogCancelled(preUploadDocumentData);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onUploadCancelled();
	}

	/**
	 * The dialog closes and the parent prepares the new type; the entered values go along, except
	 * the type itself, which the new dialog takes as its default.
	 */
	@Override
	protected void onObjectTypeChanged(ObjectType objectType) {
		Bundle inputState = putUserInputToBundle(table, new Bundle(), false);
		inputState.remove(PropertyIds.OBJECT_TYPE_ID);
		Bundle userInput = putInputState(new Bundle(), inputState);
		userInput.putBoolean(KEY_SHOW_ALL_PROPERTIES, isShowingAllProperties());

		UploadDocumentPropertiesDialogListener dialogListener = listener;
		dismiss();
		if (dialogListener != null) {
			dialogListener.onUploadObjectTypeChanged(objectType, preUploadDocumentData, userInput);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recordAudioState != null) {
			recordAudioState.onDestroy();
		}
	}

	@Override
	public void onRecordAudioError() {
		Log.w(TAG, "onRecordAudioError");
	}

	@Override
	public void onPlayAudioError() {
		Log.w(TAG, "onPlayAudioError");
	}

	@Override
	public void onOverwriteAudio() {
		OverwriteAudioConfirmationDialog.show(getChildFragmentManager());
	}

	@Override
	public void onOverwriteAudioConfirmed() {
		recordAudioState.onOverwriteConfirmed();
	}
}
