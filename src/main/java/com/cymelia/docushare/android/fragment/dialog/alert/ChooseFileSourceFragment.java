/*
 * Chooser that maps a list position to a FileSource and forwards it with a caller-supplied flow
 * id. The receiver is whatever fragment currently sits in the main_content container, and only if
 * it implements ChooseFileSourceListener. show stores the flow id in the arguments, and it is read
 * back and passed on unchanged when an item is selected.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class ChooseFileSourceFragment extends BaseChooserAlertDialogFragment {
    private static final String KEY_FLOW_ID = "flow_id";

    public interface ChooseFileSourceListener {
        public void onFileSourceChoosen(FileSource fileSource, int flowId);
    }

    public static enum FileSource { IMPORTED, OFFLINE, OTHER }

    public static void show(FragmentManager fm, int titleResId, int flowId) {
        Bundle bundle = fillTitle(new Bundle(), titleResId);
        bundle.putInt(KEY_FLOW_ID, flowId);
        show(fm, new ChooseFileSourceFragment(), bundle);
    }

    @Override
    protected void onItemSelected(int index) {
        int flowId = getArguments().getInt(KEY_FLOW_ID);
        // The mapping must follow the pick_document_options array. Position 0 is OTHER, 1 is
        // IMPORTED and 2 is OFFLINE, which is not the enum's declaration order. Any other position
        // does nothing.
        switch (index) {
            case 0:
                onFileSourceChoosen(FileSource.OTHER, flowId);
                break;
            case 1:
                onFileSourceChoosen(FileSource.IMPORTED, flowId);
                break;
            case 2:
                onFileSourceChoosen(FileSource.OFFLINE, flowId);
                break;
        }
    }

    @Override
    protected String[] getItems() {
        return getResources().getStringArray(R.array.pick_document_options);
    }

    private void onFileSourceChoosen(FileSource fileSource, int flowId) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_content);
        // If the main content fragment does not implement the listener, the choice is dropped
        // without notice.
        if (fragment instanceof ChooseFileSourceListener) {
            ((ChooseFileSourceListener)fragment).onFileSourceChoosen(fileSource, flowId);
        }
    }

}
