package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelia.docushare.android.R;

/**
 * Message dialog with both buttons of the shared frame shown. Subclasses attach the click
 * handlers.
 */
public class TwoButtonAlertDialogFragment extends AlertDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.btn_negative).setVisibility(View.VISIBLE);
        return view;
    }
}
