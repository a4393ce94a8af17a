/*
 * Collects a recipient, subject, message and send mode for a list of documents, then hands a
 * DSEmailTaskData to the parent fragment, which must implement DSEmailDialogListener. The
 * documents and the user name come from the arguments set by create. onCreateView lists each
 * document with an icon chosen from its file extension and pre-fills the subject and the message.
 * Send stays disabled while the trimmed recipient field is empty; this is checked when the dialog
 * shows and after each edit of that field. Field contents and the spinner position are saved in
 * onSaveInstanceState and restored from either the framework's bundle or the last bundle saved.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.AttachmentTypeSpinnerAdapter;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.IconFunction;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.stubs.TextWatcherStub;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.model.SendDocumentItem;

import java.util.ArrayList;
import java.util.Collection;

public class DSEmailDialogFragment extends WideDialogFragment {
	private static final String TAG = "DSEmailDialogFragment";
	private static final String KEY_EMAIL_TO = DSEmailDialogFragment.class.getSimpleName() + ".key_email_to";
	private static final String KEY_EMAIL_SBJ = DSEmailDialogFragment.class.getSimpleName() + ".key_email_sbj";
	private static final String KEY_EMAIL_MSG = DSEmailDialogFragment.class.getSimpleName() + ".key_email_msg";
	private static final String KEY_ATTACHMENT_POS = DSEmailDialogFragment.class.getSimpleName() + ".key_attachment_pos";
	private static final String KEY_ITEMS = DSEmailDialogFragment.class.getSimpleName() + ".items";
	private static final String KEY_USER_NAME = DSEmailDialogFragment.class.getSimpleName() + ".user_name";
	private EditText emailTo;
	private EditText emailSbj;
	private EditText emailMsg;
	private Spinner sendTypeSpinner;
	private DSEmailDialogListener listener;
	private Button sendButton;
	/**
	 * Last bundle passed to onSaveInstanceState. getState falls back to it when savedInstanceState
	 * is null, so input survives a view rebuild inside the same fragment instance.
	 */
	private Bundle lastOutState;

	public static void createAndShow(FragmentManager fm, ArrayList<SendDocumentItem> sendDocItems, String userName) {
		create(sendDocItems, userName).show(fm, TAG);
	}

	public static DSEmailDialogFragment create(ArrayList<SendDocumentItem> sendDocItems, String userName) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_ITEMS, sendDocItems);
		args.putString(KEY_USER_NAME, userName);
		DSEmailDialogFragment email = new DSEmailDialogFragment();
		return Fragments.setArguments(email, args);
	}

	public interface DSEmailDialogListener {
		void onDSEmailDialogOk(DSEmailTaskData data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting a null parent succeeds and leaves listener null. A non-null parent of the wrong
		// type ends in a ClassCastException that names its class.
		Fragment parent = getParentFragment();

		try {
			listener = (DSEmailDialogListener) parent;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement " + DSEmailDialogListener.class);
		}
	}

	/**
	 * Send modes offered by the spinner: nameResIs is the label resource, and paramValue is the
	 * string carried in DSEmailTaskData.
	 */
	public enum AttachmentType {
		LINK(R.string.send_as_link, "link"), ATTACHMENT(R.string.send_as_attachment, "attachment"), ZIP(R.string.send_as_zip, "zip");

		public final int nameResIs;
		public final String paramValue;

		AttachmentType(int nameResIs, String paramValue) {
			this.nameResIs = nameResIs;
			this.paramValue = paramValue;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
		View rootView = mLayoutInflater.inflate(R.layout.dialog, container, false);
		ViewGroup content = (ViewGroup) rootView.findViewById(R.id.content_wrapper);
		mLayoutInflater.inflate(R.layout.dialog_content_ds_email, content, true);

		FindView findView = FindView.inView(rootView);

		TextView title = findView.text(R.id.title);
		title.setText(R.string.email_dialog_title);
		title.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

		emailTo = findView.edit(R.id.email_to);
		emailSbj = findView.edit(R.id.email_subject);
		emailSbj.setText(R.string.email_default_subject);
		emailMsg = findView.edit(R.id.email_message);
		// The default message text is formatted with the user name taken from the arguments.
		emailMsg.setText(getString(R.string.email_default_message, getUserName()));
		sendTypeSpinner = findView.spinner(R.id.email_send_as);

		AttachmentTypeSpinnerAdapter spinnerAdapter = new AttachmentTypeSpinnerAdapter(getActivity());
		sendTypeSpinner.setAdapter(spinnerAdapter);
		LinearLayout attachments = findView.linear(R.id.attachments);
		Function fileExtensionTypeFunction = DocuShareApp.get(getActivity()).fileExtensionTypeFunction;
		IconFunction iconFunction = new NormalIconFunction();
		// Document ids are gathered in item order while the rows are built, and the send click
		// handler captures this list.
		final ArrayList<String> docIds = Lists.newArrayList();

		for (SendDocumentItem item : getItems()) {
			View view = mLayoutInflater.inflate(R.layout.email_document_item, null, false);
			// The file name is reduced to its extension, mapped to a FileExtensionType and then to
			// an icon resource. The row label shows documentName, not the file name.
			FileExtensionType type = (FileExtensionType) fileExtensionTypeFunction.apply(ExtensionInfoFiller.EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION.apply(item.documentFileName));
			ImageView icon = (ImageView) view.findViewById(R.id.doc_icon);
			icon.setImageResource(iconFunction.apply(type));
			TextView name = (TextView) view.findViewById(R.id.doc_name);
			name.setText(item.documentName);
			attachments.addView(view);
			docIds.add(item.documentId);
		}

		TextWatcherStub textWatcher = new TextWatcherStub() {
			@Override
			public void afterTextChanged(Editable s) {
				// Restoring state below calls setText on emailTo before sendButton is assigned,
				// which fires this watcher while the field is still null.
				if (sendButton != null) {
					sendButton.setEnabled(canSend());
				}
			}
		};
		emailTo.addTextChangedListener(textWatcher);
		Bundle state = getState(savedInstanceState);
		// Saved values override the defaults set above; without saved state the spinner starts on
		// ATTACHMENT.
		if (state != null) {
			emailTo.setText(state.getCharSequence(KEY_EMAIL_TO));
			emailSbj.setText(state.getCharSequence(KEY_EMAIL_SBJ));
			emailMsg.setText(state.getCharSequence(KEY_EMAIL_MSG));
			sendTypeSpinner.setSelection(state.getInt(KEY_ATTACHMENT_POS));
		} else {
			// Spinner positions are treated as AttachmentType ordinals here, and the selected item
			// is cast back to AttachmentType on send.
			sendTypeSpinner.setSelection(AttachmentType.ATTACHMENT.ordinal());
		}

		Button cancel = findView.button(R.id.btn_negative);
		cancel.setBackgroundColor(Color.parseColor("#BCC2CB"));
		cancel.setText(R.string.cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				dismiss();
			}
		});

		sendButton = findView.button(R.id.btn_positive);
		sendButton.setBackgroundColor(Color.parseColor("#3B93EC"));
		sendButton.setText(R.string.email_dialog_positive_btn_label);
		sendButton.setOnClickListener(new ClickListener() {
			@Override
			protected void click(View v) {
				// The dialog is dismissed first, but the EditText fields are still held and
				// readable. Each text value is trimmed before it goes into DSEmailTaskData.
				dismiss();
				String to = emailTo.getText().toString().trim();
				String subject = emailSbj.getText().toString().trim();
				String message = emailMsg.getText().toString().trim();
				AttachmentType selectedItem = (AttachmentType) sendTypeSpinner.getSelectedItem();
				String type = selectedItem.paramValue;
				DSEmailTaskData data = new DSEmailTaskData(docIds, to, subject, message, type);

				listener.onDSEmailDialogOk(data);
			}
		});

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The text watcher fires only on edits, so onShow sets the initial enabled state of Send;
		// for example, an empty recipient field leaves Send disabled.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				sendButton.setEnabled(canSend());
			}
		});
		return dialog;
	}

	/**
	 * Whitespace-only input such as "   " counts as empty after trimming.
	 */
	private boolean canSend() {
		return !emailTo.getText().toString().trim().isEmpty();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The views may not exist yet when state is saved, so fields are written only after
		// onCreateView has run; lastOutState is recorded either way.
		if (emailTo != null) {
			outState.putCharSequence(KEY_EMAIL_TO, emailTo.getText());
			outState.putCharSequence(KEY_EMAIL_SBJ, emailSbj.getText());
			outState.putCharSequence(KEY_EMAIL_MSG, emailMsg.getText());
			outState.putInt(KEY_ATTACHMENT_POS, sendTypeSpinner.getSelectedItemPosition());
		}

		lastOutState = outState;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null) {
			// Dropping the dismiss message before super.onDestroyView dismisses the dialog keeps
			// that dismissal from calling back into this fragment's onDismiss.
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<SendDocumentItem> getItems() {
		return (ArrayList<SendDocumentItem>) getArguments().getSerializable(KEY_ITEMS);
	}

	private String getUserName() {
		return getArguments().getString(KEY_USER_NAME);
	}

	private Bundle getState(Bundle savedInstanceState) {
		// savedInstanceState is preferred, and tryFind returns the first non-null entry. The
		// result is null when both are null, which makes onCreateView keep its defaults.
		Collection<Bundle> states = Lists.newArrayList(savedInstanceState, lastOutState);
		Bundle state = Iterables.tryFind(states, Predicates.notNull()).orNull();
		return state;
	}
}
