/*
 * Asks the user to confirm deleting one or more objects by id. On Delete it calls onDelete with
 * those ids on the fragment in main_content, if that fragment implements OnDeleteListener. The ids
 * are stored as a string array in the arguments. The single-item variant wraps one id and uses a
 * fixed message resource; the multi-item variant uses a description string built by the caller.
 * onCreateView restyles and wires both inherited buttons.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public class DeleteConfirmationAlertDialog extends AlertDialogFragment {

    public interface OnDeleteListener {
        void onDelete(String... ids);
    }

    private static final String KEY_OBJECT_IDS = "object_ids";

    public static void showForSingleItem(FragmentManager fm, String id) {
        // Uses the resource-id message overload, so the message view shows that resource's text.
        Bundle bundle = fillTitleAndMessage(new Bundle(), R.string.delete_document_confirmation_title, R.string.delete_confirm_server);
        bundle.putStringArray(KEY_OBJECT_IDS, new String[] {id});
        show(fm, new DeleteConfirmationAlertDialog(), bundle);
    }


    /**
     * Uses the String message overload. The int message key stays 0, which makes
     * AlertDialogFragment show itemsDescription instead.
     */
    public static void showForMultipleItems(FragmentManager fm, String itemsDescription, String[] ids) {
        Bundle bundle = fillTitleAndMessage(new Bundle(), R.string.delete_items, itemsDescription);
        bundle.putStringArray(KEY_OBJECT_IDS, ids);
        show(fm, new DeleteConfirmationAlertDialog(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Button btn = (Button)view.findViewById(R.id.btn_negative);
        btn.setBackgroundColor(Color.parseColor("#BCC2CB"));
        btn.setText(R.string.cancel);
        // Made visible explicitly, whatever visibility the layout gives it.
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });

        // Captured when the view is built, so the click looks up main_content in the manager this
        // dialog was added to.
        final FragmentManager fm = getFragmentManager();
        btn = (Button)view.findViewById(R.id.btn_positive);
        btn.setBackgroundColor(Color.parseColor("#3B93EC"));
        btn.setText(R.string.delete);
        btn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // The arguments are still read after dismiss. For example, ids {"a","b"} arrive as
                // onDelete("a", "b") through the varargs array.
                dismiss();
                Fragment fr = fm.findFragmentById(R.id.main_content);
                if (fr instanceof OnDeleteListener){
                    ((OnDeleteListener)fr).onDelete(getArguments().getStringArray(KEY_OBJECT_IDS));
                }
            }
        });

        return view;
    }
}
