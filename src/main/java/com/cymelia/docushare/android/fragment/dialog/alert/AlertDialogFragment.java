/*
 * Adds a message line below the base dialog's title, taken either from a string resource id or
 * from a literal string stored in the arguments. Subclasses call the fillTitleAndMessage helpers
 * to write the title and message keys into a bundle before calling show. onCreateView reads those
 * keys back into the message view of the inflated layout.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.docushare.android.R;

public class AlertDialogFragment extends BaseAlertDialogFragment {
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MESSAGE_STRING = "message_string";

    public static Bundle fillTitleAndMessage(Bundle args, int titleId, int messageResId) {
        fillTitle(args, titleId).putInt(KEY_MESSAGE, messageResId);
        return args;
    }

    public static Bundle fillTitleAndMessage(Bundle args, int titleId, String message){
        fillTitle(args, titleId).putString(KEY_MESSAGE_STRING, message);
        return args;
    }

    public static void show(FragmentManager fm, AlertDialogFragment dialogFragment, String dialogTag, int titleId, int messageResId) {
        show(fm, dialogFragment, dialogTag, fillTitleAndMessage(new Bundle(), titleId, messageResId));
    }

    public static void show(FragmentManager fm, AlertDialogFragment dialogFragment, int titleId, int messageResId) {
        show(fm, dialogFragment, fillTitleAndMessage(new Bundle(), titleId, messageResId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView tvMessage = (TextView)view.findViewById(R.id.message);
       // getInt returns 0 when no resource id was stored, and in that case the literal string key
       // is used. For example, the String overload stores only message_string, so the int key
       // reads 0 and that string is shown.
       int messageId = getArguments().getInt(KEY_MESSAGE);
       if (messageId != 0)
        tvMessage.setText(messageId);
       else
       tvMessage.setText(getArguments().getString(KEY_MESSAGE_STRING));
        return view;
    }

}
