/*
 * Both show overloads create a fresh instance and fill title and message through the parent class
 * helpers; they differ only in whether a fragment tag is supplied.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

/**
 * Dialog that shows message (or nothing in case of no messageResId) and simple "OK" button
 * and does nothing besides dismiss itself on click
 */
public class AlertDialogOkFragment extends AlertDialogFragment {
    public static void show(FragmentManager fm, String dialogTag, int titleId, int messageResId) {
        show(fm, new AlertDialogOkFragment(), dialogTag, titleId, messageResId);
    }

    public static void show(FragmentManager fm, int titleId, int messageResId) {
        show(fm, new AlertDialogOkFragment(), titleId, messageResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The listener is attached after super.onCreateView, so the inherited layout, which
        // contains the positive button, already exists.
        view.findViewById(R.id.btn_positive).setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });
        return view;
    }
}
