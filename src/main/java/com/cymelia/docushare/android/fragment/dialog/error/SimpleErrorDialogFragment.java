/*
 * Shows a modal error dialog with a title, a message and a single OK button, and tells its host
 * when it closes, whether by OK or by a back-key cancel. The static show overloads accept either a
 * parent fragment, hosted through its child fragment manager, or an activity, hosted through its
 * support fragment manager. They take the message as a string resource id, as an ErrorType or
 * API2ErrorType supplying messageResId, or as literal text, and store it with the title, flow id
 * and optional data as arguments. onCreate binds the host as listener, onCreateView decides at run
 * time how to show the message, and notifyListener returns the flow id and data.
 */
package com.cymelia.docushare.android.fragment.dialog.error;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;

public class SimpleErrorDialogFragment extends DialogFragment {
    private static final String TAG = SimpleErrorDialogFragment.class.getSimpleName();
    /**
     * Keys carry the class-name prefix, e.g. "SimpleErrorDialogFragment.title", keeping them
     * distinct within the argument bundle.
     */
    private static final String KEY_FLOW_ID = TAG + ".flow_id";
    private static final String KEY_TITLE = TAG + ".title";
    private static final String KEY_MESSAGE = TAG + ".message";
    private static final String KEY_DATA = TAG + ".data";

    /**
     * Assigned in onCreate and cleared in onDestroy; notifyListener calls through it.
     */
    private SimpleErrorDialogFragmentListener listener;

    /**
     * Uses parentFragment's child fragment manager, so parentFragment becomes the parent fragment
     * that onCreate casts to the listener.
     */
    public static void show(Fragment parentFragment, int flowId, int titleResId, int messageResId, Bundle data) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, flowId);
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageResId);
        args.putBundle(KEY_DATA, data);
        Fragments.show(parentFragment.getChildFragmentManager(), new SimpleErrorDialogFragment(), TAG, args);
    }

    /**
     * Hosted by the activity's support fragment manager; with no parent fragment, onCreate falls
     * back to the activity as listener.
     */
    public static void show(FragmentActivity activity, int flowId, int titleResId, int messageResId, Bundle data) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, flowId);
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageResId);
        args.putBundle(KEY_DATA, data);
        Fragments.show(activity.getSupportFragmentManager(), new SimpleErrorDialogFragment(), TAG, args);
    }

    /**
     * No flow id is stored, so the listener receives 0 from getInt; the string is wrapped in its
     * own bundle, under KEY_DATA both inside and outside, and the listener gets that inner bundle.
     */
    public static void show(Fragment parentFragment, int titleResId, int messageResId, String data) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageResId);
        Bundle dataBundle = new Bundle();
        dataBundle.putString(KEY_DATA, data);
        args.putBundle(KEY_DATA, dataBundle);
        Fragments.show(parentFragment.getChildFragmentManager(), new SimpleErrorDialogFragment(), TAG, args);
    }

    public static void show(FragmentActivity activity, int flowId, int titleResId, ErrorType errorType) {
        show(activity, flowId, titleResId, errorType.messageResId, null);
    }

    public static void show(Fragment parentFragment, int flowId, int titleResId, int messageResId) {
        show(parentFragment, flowId, titleResId, messageResId, null);
    }

    public static void show(Fragment parentFragment, int flowId, int titleResId, ErrorType errorType) {
        show(parentFragment, flowId, titleResId, errorType.messageResId, null);
    }

    /**
     * API2ErrorType also supplies messageResId, so it takes the same path as ErrorType.
     */
    public static void show(Fragment parentFragment, int flowId, int titleResId, API2ErrorType errorType) {
        show(parentFragment, flowId, titleResId, errorType.messageResId, null);
    }

    /**
     * Stores the message as text instead of a resource id, which onCreateView detects; no flow id
     * or data is stored, so the listener receives 0 and null.
     */
    public static void show(Fragment parentFragment, int titleResId, String message) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putString(KEY_MESSAGE, message);
        Fragments.show(parentFragment.getChildFragmentManager(), new SimpleErrorDialogFragment(), TAG, args);
    }

    public static void show(Fragment parentFragment, int flowId, int titleResId, ErrorType errorType, Bundle data) {
        show(parentFragment, flowId, titleResId, errorType.messageResId, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parent fragment, when present, takes precedence over the activity as listener.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                listener = (SimpleErrorDialogFragmentListener) parentFragment;
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent fragment " + parentFragment.getClass()
                        + " must implement " + SimpleErrorDialogFragmentListener.class);
            }
        } else {
            try {
                listener = (SimpleErrorDialogFragmentListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity " + getActivity().getClass()
                        + " must implement " + SimpleErrorDialogFragmentListener.class);
            }
        }
        // A null host casts without error, so this check is what fails when neither a parent
        // fragment nor an activity is available.
        Preconditions.checkNotNull(listener, "Please use Activity OR Parent Fragment as a host for this fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View dialog = layoutInflater.inflate(R.layout.dialog, container, false);

        final TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        titleTextView.setText(getArguments().getInt(KEY_TITLE));
        titleTextView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        final ViewGroup contentWrapper = (ViewGroup) dialog.findViewById(R.id.content_wrapper);
        layoutInflater.inflate(R.layout.dialog_content_simple, contentWrapper, true);

        final TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
        // The text overload stores a String here while all the others store an int resource id, so
        // the raw value is read and its type picks the setText variant.
        final Object message = getArguments().get(KEY_MESSAGE);
        if (message instanceof String) {
            messageTextView.setText((String) message);
        } else {
            messageTextView.setText(getArguments().getInt(KEY_MESSAGE));
        }

        final Button positiveButton = (Button) dialog.findViewById(R.id.btn_positive);
        positiveButton.setBackgroundColor(Color.parseColor("#3B93EC"));
        positiveButton.setText(R.string.ok);
        // dismiss() does not trigger onCancel, so pressing OK notifies the host once.
        positiveButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                notifyListener();
            }
        });

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches are ignored; the back key still cancels and reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Clear the dismiss message before the view goes away
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel notifies the same way as OK, so the host gets no signal telling the two apart.
        notifyListener();
        super.onCancel(dialog);
    }

    private void notifyListener() {
        final Bundle arguments = getArguments();
        // The flow id reads as 0 and the data as null when the chosen show overload stored none.
        listener.onSimpleErrorDialogDismissed(arguments.getInt(KEY_FLOW_ID), arguments.getBundle(KEY_DATA));
    }

    public interface SimpleErrorDialogFragmentListener {

        void onSimpleErrorDialogDismissed(int flowId, Bundle data);
    }
}
