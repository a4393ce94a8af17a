/*
 * Makes the base alert dialog close on a touch outside its window; everything else, including the
 * title-less window, comes from the base class.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.app.Dialog;
import android.os.Bundle;

public class CancelableOutsideAlertDialogFragment extends BaseAlertDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
