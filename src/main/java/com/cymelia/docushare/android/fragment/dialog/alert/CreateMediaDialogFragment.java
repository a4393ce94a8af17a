/*
 * Chooser with a fixed title that lists create_media_types and passes the chosen DocumentMediaType
 * to the fragment in main_content when it implements CreateMediaDialogListener. It needs no
 * arguments beyond the title.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.task.model.DocumentMediaType;

public class CreateMediaDialogFragment extends BaseChooserAlertDialogFragment {

    public interface CreateMediaDialogListener {
        public void onMediaTypeChosen(DocumentMediaType mediaType);
    }

    public static void show(FragmentManager fm) {
        show(fm, new CreateMediaDialogFragment(), fillTitle(new Bundle(), R.string.create_media_type_dialog_title));
    }

    @Override
    protected void onItemSelected(int index) {
        // Positions 0, 1 and 2 map to PHOTO, VIDEO and AUDIO and must stay aligned with the
        // create_media_types array; other positions are ignored.
        switch (index) {
            case 0:
                onMediaTypeChoosen(DocumentMediaType.PHOTO);
                break;
            case 1:
                onMediaTypeChoosen(DocumentMediaType.VIDEO);
                break;
            case 2:
                onMediaTypeChoosen(DocumentMediaType.AUDIO);
                break;
        }
    }

    @Override
    protected String[] getItems() {
        return getResources().getStringArray(R.array.create_media_types);
    }

    private void onMediaTypeChoosen(DocumentMediaType mediaType) {
        // The listener is looked up through the activity's support manager at selection time
        // rather than held as a reference.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.main_content);
        if (fragment instanceof CreateMediaDialogListener) {
            ((CreateMediaDialogListener)fragment).onMediaTypeChosen(mediaType);
        }
    }
}
