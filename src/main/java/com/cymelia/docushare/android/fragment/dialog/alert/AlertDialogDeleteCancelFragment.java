/*
 * Shows a two-button confirmation whose positive button is relabelled Delete, and reports a Delete
 * press to another fragment found by tag. show stores the title, message and listener tag in the
 * arguments bundle. onCreateView builds on the inherited view and wires both buttons. On Delete
 * the dialog dismisses itself, then calls onOk on the fragment registered under that tag in the
 * activity's support FragmentManager, so that fragment must implement OnOkListener.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class AlertDialogDeleteCancelFragment extends TwoButtonAlertDialogFragment {
    private static final String KEY_LISTENER_TAG = "listener_tag";

    /**
     * The listener tag goes into the arguments rather than a field, so it survives the dialog
     * being recreated from saved state along with title and message.
     */
    public static void show(FragmentManager fm, String listenerTag, int titleId, int messageResId) {
        Bundle args = fillTitleAndMessage(new Bundle(), titleId, messageResId);
        args.putString(KEY_LISTENER_TAG, listenerTag);
        show(fm, new AlertDialogDeleteCancelFragment(), args);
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

        Button btnNegative = (Button)view.findViewById(R.id.btn_negative);
        btnNegative.setBackgroundColor(Color.parseColor("#BCC2CB"));

        Button btnDelete = (Button)view.findViewById(R.id.btn_positive);
        btnDelete.setBackgroundColor(Color.parseColor("#3B93EC"));
        btnDelete.setText(R.string.delete);
        btnDelete.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // The lookup runs at click time, so the tag is resolved against whatever fragments
                // are present when Delete is pressed.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                String listenerTag = getArguments().getString(KEY_LISTENER_TAG);
                dismiss();
                ((OnOkListener)fm.findFragmentByTag(listenerTag)).onOk();
            }
        });

        return view;
    }

    /**
     * Implemented by the fragment whose tag is passed to show; onOk runs only after dismiss has
     * been called.
     */
    public interface OnOkListener {
        void onOk();
    }
}
