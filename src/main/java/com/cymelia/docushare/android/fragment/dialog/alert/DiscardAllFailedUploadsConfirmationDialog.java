/*
 * Shows a confirmation with a fixed title, message, cancel label and discard-all label, and on
 * confirmation calls the listener's single no-argument method. No arguments are stored, so the
 * dialog carries no state of its own.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class DiscardAllFailedUploadsConfirmationDialog extends BaseConfirmationDialogFragment<DiscardAllFailedUploadsConfirmationDialog.DiscardAllFailedUploadsConfirmationDialogListener> {

    public static void show(FragmentManager fragmentManager) {
        show(fragmentManager,
                new DiscardAllFailedUploadsConfirmationDialog(),
                R.string.discard_all_failed_uploads_confirmation_title,
                R.string.discard_all_failed_uploads_confirmation_message,
                R.string.cancel,
                R.string.discard_all);
    }


    @Override
    protected void checkListenerClass(DiscardAllFailedUploadsConfirmationDialogListener discardAllFailedUploadsConfirmationDialogListener) {

    }

    @Override
    protected void onConfirmed(DiscardAllFailedUploadsConfirmationDialogListener listener) {
        // The listener receives no data, so it has to know by itself which uploads are meant.
        listener.onDiscardAllUploadsConfirmed();
    }

    /**
     * Listener interface.
     */
    public interface DiscardAllFailedUploadsConfirmationDialogListener {
        void onDiscardAllUploadsConfirmed();
    }

}
