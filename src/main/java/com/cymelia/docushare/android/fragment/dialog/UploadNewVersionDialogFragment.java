/*
 * Asks the user to confirm uploading a new version of a document and collects a version comment.
 * It shows the current document name, account, version label and new file name, with an icon
 * chosen from each file's extension. The upload data arrives as a Parcelable argument. The parent
 * fragment acts as the listener: it gets OK with the trimmed comment written into the data, or a
 * cancel from the cancel button or from onCancel. The comment text is saved on state save and also
 * kept in lastOutState, so it can be restored even when onViewCreated receives no bundle.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.IconFunction;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;

public class UploadNewVersionDialogFragment extends WideDialogFragment {

    private static final String TAG = "UploadNewVersionDialogFragment";

    /**
     * Argument key for the PreUploadNewVersionData passed to create.
     */
    private static final String KEY_UPLOAD_NEW_VERSION_DATA = UploadNewVersionDialogFragment.class.getSimpleName()
            + ".upload_new_version_data";

    /**
     * Saved-state key for the comment text.
     */
    private static final String KEY_NEW_VERSION_COMMENT = UploadNewVersionDialogFragment.class.getSimpleName()
            + ".key_new_version_comment";

    /**
     * The parent fragment seen as the callback target; set in onAttach and cleared in onDetach.
     */
    private UploadNewVersionDialogListener listener;

    /**
     * Reference to the last bundle filled by onSaveInstanceState, used by getState when
     * onViewCreated is given a null bundle.
     */
    private Bundle lastOutState;

    private EditText newVersionComment;

    /**
     * Callbacks to the parent fragment; both receive the upload data, and on OK its versionComment
     * has already been set.
     */
    public static interface UploadNewVersionDialogListener {

        public void onUploadNewVersionDialogOk(PreUploadNewVersionData data);

        public void onUploadNewVersionDialogCancelled(PreUploadNewVersionData data);

    }

    public static void createAndShow(FragmentManager fm, PreUploadNewVersionData uploadData) {
        create(uploadData).show(fm, TAG);
    }

    public static UploadNewVersionDialogFragment create(PreUploadNewVersionData uploadData) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_UPLOAD_NEW_VERSION_DATA, uploadData);
        return Fragments.setArguments(new UploadNewVersionDialogFragment(), args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "onAttach");

        // A null parent casts without error, leaving listener null; the ClassCastException branch
        // is taken only for a non-null parent of another type.
        Fragment parent = getParentFragment();
        try {
            listener = (UploadNewVersionDialogListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parent.getClass()
                    + " must implement " + UploadNewVersionDialogListener.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's inflater rather than the one passed in, and nests the
        // upload layout inside content_wrapper.
        LayoutInflater li = getActivity().getLayoutInflater();
        View content = li.inflate(R.layout.dialog, container, false);
        li.inflate(R.layout.dialog_content_upload_new_version,
                (ViewGroup) content.findViewById(R.id.content_wrapper), true);
        return content;
    }

    @Override
    public void onViewCreated(View content, Bundle state) {
        FindView fv = FindView.inView(content);

        TextView title = fv.text(R.id.title);
        title.setText(R.string.upload_new_version_dialog_title);
        title.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        // Read once from the arguments and captured by both button handlers.
        final PreUploadNewVersionData data = getUploadNewVersionData();

        fv.text(R.id.document).setText(data.document.getName());
        fv.text(R.id.account).setText(data.accountName);
        fv.text(R.id.version).setText(data.document.getVersionLabel());
        fv.text(R.id.new_version_document).setText(data.newVersionDocumentName);

        Function<String, FileExtensionType> getTypeByExtFunction = DocuShareApp
                .get(getActivity()).fileExtensionTypeFunction;
        IconFunction getIconByTypeFunction = new NormalIconFunction();

        Function<String, String> extractExtensionFunction = ExtensionInfoFiller.EXTRACT_EXTENSION_FROM_FILENAME_FUNCTION;

        // Each icon comes from the chain file name → extension → FileExtensionType → image
        // resource; the current file uses its content-stream file name and the new one uses
        // newVersionDocumentName.
        FileExtensionType curFileType = getTypeByExtFunction.apply(extractExtensionFunction
                .apply(data.document.getContentStreamFileName()));
        FileExtensionType newFileType = getTypeByExtFunction.apply(extractExtensionFunction
                .apply(data.newVersionDocumentName));

        fv.image(R.id.cur_icon).setImageResource(getIconByTypeFunction.apply(curFileType));
        fv.image(R.id.new_icon).setImageResource(getIconByTypeFunction.apply(newFileType));

        newVersionComment = fv.edit(R.id.new_version_comment);

        // Uses the bundle passed in, or lastOutState if that is null; with neither present, the
        // comment starts empty.
        Bundle bundle = getState(state);
        if (bundle != null) {
            newVersionComment.setText(bundle.getCharSequence(KEY_NEW_VERSION_COMMENT));
        }

        Button negativeButton = fv.button(R.id.btn_negative);
        negativeButton.setBackgroundColor(Color.parseColor("#BCC2CB"));
        negativeButton.setText(R.string.cancel);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // Closes the dialog first, then reports the cancel with the same data object.
                dismiss();
                listener.onUploadNewVersionDialogCancelled(data);
            }
        });

        Button positiveButton = fv.button(R.id.btn_positive);
        positiveButton.setBackgroundColor(Color.parseColor("#3B93EC"));
        positiveButton.setText(R.string.upload_new_version_dialog_positive_btn_label);
        positiveButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                // The comment is trimmed, so a comment of only whitespace is passed on as an empty
                // string.
                data.versionComment = newVersionComment.getText().toString().trim();
                listener.onUploadNewVersionDialogOk(data);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // resize the dialog when the soft keyboard opens for the comment field
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Outside touches do not close this dialog; other cancels reach onCancel.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // newVersionComment is null until onViewCreated has run, so no comment is saved before
        // then.
        if (newVersionComment != null) {
            state.putCharSequence(KEY_NEW_VERSION_COMMENT, newVersionComment.getText());
        }

        this.lastOutState = state;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports the cancel with data read again from the arguments rather than the instance
        // captured by the buttons.
        listener.onUploadNewVersionDialogCancelled(getUploadNewVersionData());
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Clears the dismiss message only when a dialog exists, before the base class destroys
            // the view.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference to the parent so it is not held after detaching.
        listener = null;
    }

    private PreUploadNewVersionData getUploadNewVersionData() {
        return (PreUploadNewVersionData) getArguments().getParcelable(KEY_UPLOAD_NEW_VERSION_DATA);
    }

    private Bundle getState(Bundle state) {
        // Returns the first non-null of state and lastOutState, in that order, or null; for
        // example (null, saved) gives saved, and (null, null) gives null.
        return Iterables
                .tryFind(Lists.newArrayList(state, lastOutState), Predicates.notNull()).orNull();
    }

}
