/*
 * Generic confirm/cancel dialog that resolves its callback target from its host rather than by
 * tag. In onCreate the parent fragment, or the activity when there is no parent, is cast to the
 * Listener type and passed to checkListenerClass. The show overloads store the title, the message
 * and two button label resource ids, defaulting the labels to cancel and ok. The positive button
 * dismisses and hands the stored listener to onConfirmed, which each subclass implements.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public abstract class BaseConfirmationDialogFragment<Listener> extends AlertDialogFragment {
    /**
     * The class-string prefix keeps these keys distinct from plain keys such as "message" that
     * share the same bundle.
     */
    private final static String KEY_NEGATIVE_BTN_RES_ID = BaseConfirmationDialogFragment.class.toString() + ".negative_btn_res_id";
    private final static String KEY_POSITIVE_BTN_RES_ID = BaseConfirmationDialogFragment.class.toString() + ".positive_btn_res_id";

    /**
     * Set in onCreate and not saved; it is resolved again each time the fragment is recreated,
     * because onCreate runs again.
     */
    private Listener listener;

    /**
     * Lets callers pass their own bundle so extra values ride along with the dialog's keys.
     */
    public static void show(FragmentManager fm, BaseConfirmationDialogFragment<?> dialogFragment, int titleId,
                            int messageResId, Bundle args) {
        show(fm, dialogFragment, titleId, messageResId, R.string.cancel, R.string.ok, args);
    }
    public static void show(FragmentManager fm, BaseConfirmationDialogFragment<?> dialogFragment, int titleId,
                            int messageResId) {
        show(fm, dialogFragment, titleId, messageResId, R.string.cancel, R.string.ok, null);
    }

    public static void show(FragmentManager fm, BaseConfirmationDialogFragment<?> dialogFragment, int titleId,
                            int messageResId, int negativeBtnId, int positiveBtnId) {
        show(fm, dialogFragment, titleId, messageResId, negativeBtnId, positiveBtnId, null);
    }

    public static void show(FragmentManager fm, BaseConfirmationDialogFragment<?> dialogFragment, int titleId,
                          int messageResId, int negativeBtnId, int positiveBtnId, Bundle args) {
        // A null bundle is replaced by a new one. Otherwise the caller's bundle is filled in
        // place: its keys stay, and any with the same names as title, message or button keys are
        // overwritten.
        args = fillTitleAndMessage(args == null ? new Bundle() : args, titleId, messageResId);
        args.putInt(KEY_NEGATIVE_BTN_RES_ID, negativeBtnId);
        args.putInt(KEY_POSITIVE_BTN_RES_ID, positiveBtnId);
        show(fm, dialogFragment, args);
    }

    public static void show(FragmentManager fm, BaseConfirmationDialogFragment<?> dialogFragment, int titleId,
                               String message, int negativeBtnId, int positiveBtnId, Bundle args) {
        args = fillTitleAndMessage(args == null ? new Bundle() : args, titleId, message);
        args.putInt(KEY_NEGATIVE_BTN_RES_ID, negativeBtnId);
        args.putInt(KEY_POSITIVE_BTN_RES_ID, positiveBtnId);
        show(fm, dialogFragment, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) throws ClassCastException {
        super.onCreate(savedInstanceState);
        Fragment parent = getParentFragment();
        if (parent != null) {
            try {
                // Listener is a type parameter erased at runtime, so this cast cannot fail. The
                // real check is the call to checkListenerClass, whose concrete override triggers
                // the ClassCastException caught below.
                listener = (Listener)parent;
                checkListenerClass((Listener)parent);
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent fragment " + parent.getClass() + " must implement listener");
            }
        } else {
            try {
                // With no parent fragment the activity is treated as the host; the same
                // erased-cast check applies.
                listener = (Listener) getActivity();
                checkListenerClass(listener);
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity " + getActivity().getClass() + " must implement listener");
            }
        }
        // Throws NullPointerException with this message if the resolved host was null.
        Preconditions.checkNotNull(listener, "Please use Activity OR Parent Fragment as a host for this fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        // The defaults match the short show overloads, so a bundle without these keys still labels
        // the buttons with the cancel and ok strings.
        int negativeBtnId = args.getInt(KEY_NEGATIVE_BTN_RES_ID, R.string.cancel);
        int positiveBntId = args.getInt(KEY_POSITIVE_BTN_RES_ID, R.string.ok);
        Button button = (Button)view.findViewById(R.id.btn_negative);
        // Forced visible here, whatever visibility the layout gives it.
        button.setVisibility(View.VISIBLE);
        button.setText(negativeBtnId);
        button.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });
        button = (Button)view.findViewById(R.id.btn_positive);
        button.setText(positiveBntId);
        button.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // Dismisses first and then notifies, so the listener runs while the dialog is
                // already closing.
                dismiss();
                onConfirmed(listener);
            }
        });
        return view;
    }

    /**
     * Receives the listener resolved in onCreate; subclasses call the concrete callback method on
     * it.
     */
    protected abstract void onConfirmed(Listener listener);
    /**
     * This makes the erased Listener cast checked. When a subclass overrides it with a concrete
     * parameter type, the compiler's bridge method casts the argument. A host of the wrong type
     * then throws ClassCastException inside the try blocks of onCreate.
     */
    protected abstract void checkListenerClass(Listener listener);
}
