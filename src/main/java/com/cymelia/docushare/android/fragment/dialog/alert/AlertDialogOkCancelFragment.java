/*
 * Shows a two-button dialog with two behaviours. The negative button only dismisses. The positive
 * button dismisses and then calls onOk on a fragment looked up by the tag given to show; that tag
 * is kept in the arguments bundle next to the title and message.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class AlertDialogOkCancelFragment extends TwoButtonAlertDialogFragment {
    private static final String KEY_LISTENER_TAG = "listener_tag";

    public static void show(FragmentManager fm, String listenerTag, int titleId, int messageResId) {
        Bundle args = fillTitleAndMessage(new Bundle(), titleId, messageResId);
        args.putString(KEY_LISTENER_TAG, listenerTag);
        show(fm, new AlertDialogOkCancelFragment(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.btn_negative).setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });

        // The manager and tag are captured once, when the view is built. The lookup uses the
        // FragmentManager this dialog was added to, not the activity's support manager as in the
        // delete variant.
        final FragmentManager fm = getFragmentManager();
        final String listenerTag = getArguments().getString(KEY_LISTENER_TAG);
        view.findViewById(R.id.btn_positive).setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
                ((OnOkListener)fm.findFragmentByTag(listenerTag)).onOk();
            }
        });

        return view;
    }

    /**
     * Implemented by the fragment registered under the listener tag; called after the dialog is
     * dismissed.
     */
    public interface OnOkListener {
        void onOk();
    }
}
