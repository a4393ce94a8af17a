/*
 * Shows a modal error dialog with a title and message taken from string resources and two buttons,
 * Back and Retry, then reports the user's choice to the fragment or activity hosting it. Every
 * static show overload funnels into the five-argument one, which packs a flow id, the two resource
 * ids and an optional data bundle into the fragment arguments. onCreate binds the host as
 * listener, and onCreateView builds the view from those arguments. Each way out, whether a button
 * press or a back-key cancel, ends in notifyResult, which hands the choice, flow id and data back
 * so the host can tell which operation failed.
 */
package com.cymelia.docushare.android.fragment.dialog.error;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;

public class RetryBackErrorDialogFragment extends DialogFragment {
    private static final String TAG = RetryBackErrorDialogFragment.class.getSimpleName();
    /**
     * Argument keys are prefixed with the simple class name, e.g.
     * "RetryBackErrorDialogFragment.flow_id", so they stay distinct from other keys in the bundle.
     */
    private static final String KEY_FLOW_ID = TAG + ".flow_id";
    private static final String KEY_TITLE = TAG + ".title";
    private static final String KEY_MESSAGE = TAG + ".message";
    private static final String KEY_DATA = TAG + ".data";

    /**
     * Assigned in onCreate and cleared in onDestroy; notifyResult calls through it.
     */
    private RetryBackErrorDialogFragmentListener listener;

    /**
     * The parent's child fragment manager is passed, making baseFragmentParent the parent fragment
     * that onCreate expects to implement the listener; data may be null, and the listener then
     * receives null.
     */
    public static void show(BaseFragment baseFragmentParent, int flowId, int titleResId, int messageResId, Bundle data) {
        Bundle args = new Bundle();
        args.putInt(KEY_FLOW_ID, flowId);
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageResId);
        args.putBundle(KEY_DATA, data);
        Fragments.show(baseFragmentParent.getChildFragmentManager(), new RetryBackErrorDialogFragment(), TAG, args);
    }

    public static void show(BaseFragment baseFragmentParent, int flowId, int titleResId, int messageResId) {
        show(baseFragmentParent, flowId, titleResId, messageResId, null);
    }

    /**
     * The message resource comes from the ErrorType's messageResId.
     */
    public static void show(BaseFragment baseFragmentParent, int flowId, int titleResId, ErrorType errorType) {
        show(baseFragmentParent, flowId, titleResId, errorType.messageResId, null);
    }

    public static void show(BaseFragment baseFragmentParent, int flowId, int titleResId, ErrorType errorType, Bundle data) {
        show(baseFragmentParent, flowId, titleResId, errorType.messageResId, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parent fragment, when present, takes precedence over the activity as listener.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            try {
                listener = (RetryBackErrorDialogFragmentListener) parentFragment;
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent fragment " + parentFragment.getClass()
                        + " must implement " + RetryBackErrorDialogFragmentListener.class);
            }
        } else {
            try {
                listener = (RetryBackErrorDialogFragmentListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity " + getActivity().getClass()
                        + " must implement " + RetryBackErrorDialogFragmentListener.class);
            }
        }
        // Casting null does not throw, so with no host the listener stays null and this check
        // fails at creation rather than later on a click.
        Preconditions.checkNotNull(listener, "Please use Activity OR Parent Fragment as a host for this fragment");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View dialog = layoutInflater.inflate(R.layout.dialog, container, false);

        final TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        // The title is read with getInt, so KEY_TITLE must hold a string resource id, not text.
        titleTextView.setText(getArguments().getInt(KEY_TITLE));
        titleTextView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        final ViewGroup contentWrapper = (ViewGroup) dialog.findViewById(R.id.content_wrapper);
        // The message layout is attached to the content wrapper here, which is why R.id.message
        // can then be found through the outer dialog view.
        layoutInflater.inflate(R.layout.dialog_content_simple, contentWrapper, true);

        final TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
        messageTextView.setText(getArguments().getInt(KEY_MESSAGE));

        final Button negativeButton = (Button) dialog.findViewById(R.id.btn_negative);
        negativeButton.setBackgroundColor(Color.parseColor("#BCC2CB"));
        negativeButton.setText(R.string.back);
        negativeButton.setVisibility(View.VISIBLE);
        // Calling dismiss() does not count as a cancel, so onCancel does not also fire and the
        // host hears BACK once.
        negativeButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                dismiss();
                notifyResult(UserChoice.BACK);
            }
        });

        final Button positiveButton = (Button) dialog.findViewById(R.id.btn_positive);
        positiveButton.setBackgroundColor(Color.parseColor("#3B93EC"));
        positiveButton.setText(R.string.retry);
        positiveButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                notifyResult(UserChoice.RETRY);
            }
        });

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside cannot close the dialog; the back key still cancels it, which onCancel
        // reports as BACK.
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
        // Drops the host reference so the destroyed dialog no longer holds it.
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported exactly like pressing Back.
        notifyResult(UserChoice.BACK);
        super.onCancel(dialog);
    }

    private void notifyResult(UserChoice userChoice) {
        final Bundle arguments = getArguments();
        // getInt yields 0 if no flow id was stored; getBundle yields null when the show overload
        // passed no data.
        listener.onRetryBackErrorDialogDismissed(userChoice, arguments.getInt(KEY_FLOW_ID), arguments.getBundle(KEY_DATA));
    }

    public interface RetryBackErrorDialogFragmentListener {

        void onRetryBackErrorDialogDismissed(UserChoice userChoice, int flowId, Bundle data);
    }

    public enum UserChoice {
        RETRY, BACK
    }

}
