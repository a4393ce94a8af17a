/*
 * Asks the user to confirm overwriting audio and, on confirmation, calls the listener's one
 * method. Only a title and a message go to the inherited show overload, so the button labels are
 * whatever that overload supplies.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class OverwriteAudioConfirmationDialog extends BaseConfirmationDialogFragment<OverwriteAudioConfirmationDialog.OverwriteAudioConfirmationDialogListener> {


    public static void show(FragmentManager fragmentManager) {
        show(fragmentManager,
                new OverwriteAudioConfirmationDialog(),
                R.string.overwrite_audio_confirmation_title,
                R.string.overwrite_audio_confirmation_message);
    }

    @Override
    protected void checkListenerClass(OverwriteAudioConfirmationDialogListener overwriteAudioConfirmationDialogListener) {

    }

    @Override
    protected void onConfirmed(OverwriteAudioConfirmationDialogListener listener) {
        // No arguments are read, so the call carries no data.
        listener.onOverwriteAudioConfirmed();
    }

    /**
     * Listener interface.
     */
    public interface OverwriteAudioConfirmationDialogListener {
        void onOverwriteAudioConfirmed();
    }

}
