/*
 * Chooser that offers the pick_send_types labels and reports the chosen SendType to the listener
 * fragment in main_content. It also returns the opaque Bundle the caller passed to show, which is
 * stored as a nested bundle in the arguments and handed back unchanged.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class ChooseSendTypeFragment extends BaseChooserAlertDialogFragment {

    public enum SendType { DOCUSHARE, OTHER }

    public interface ChooseSendTypeListener {
        void onSendTypeChosen(SendType type, Bundle data);
    }

    private static final String TAG = "ChooseSendTypeFragment";
    private static final String KEY_DATA= ChooseSendTypeFragment.class.getSimpleName() + ".data";

    public static void show(FragmentManager fm, int titleResId, Bundle data) {
        Bundle bundle = fillTitle(new Bundle(), titleResId);
        bundle.putBundle(KEY_DATA, data);
        show(fm, new ChooseSendTypeFragment(), bundle);
    }

    @Override
    protected void onItemSelected(int index) {
        // Position 0 maps to DOCUSHARE and 1 to OTHER, matching the array order; other positions
        // do nothing.
        switch (index) {
            case 0:
                onEmailTypeChosen(SendType.DOCUSHARE);
                break;
            case 1:
                onEmailTypeChosen(SendType.OTHER);
                break;
        }
    }

    @Override
    protected String[] getItems() {
        return getResources().getStringArray(R.array.pick_send_types);
    }

    private void onEmailTypeChosen(SendType type) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_content);
        // If no fragment sits in main_content, or it does not implement the listener, the
        // selection is not delivered.
        if (fragment instanceof ChooseSendTypeListener) {
            ((ChooseSendTypeListener)fragment).onSendTypeChosen(type, getArguments().getBundle(KEY_DATA));
        }
    }

}
