/*
 * Root of the alert dialogs: it builds a shared frame with a title view, then inflates a content
 * layout chosen by the subclass into its content wrapper. The title resource id travels in the
 * arguments bundle filled by fillTitle, so each show call must include it before onCreateView
 * runs. show passes fragment, optional tag and arguments to Fragments.show. Lifecycle callbacks
 * log their names under the concrete subclass's simple name. The dialog window is requested
 * without a platform title bar, since the layout draws its own.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;

public abstract class BaseAlertDialogFragment extends DialogFragment {
    /**
     * Computed per instance from the runtime class, so log lines carry the subclass name, for
     * example AlertDialogOkFragment.
     */
    private final String logTag = this.getClass().getSimpleName();

    private static final String KEY_TITLE_RES_ID = "title_res_id";

    public static Bundle fillTitle(Bundle args, int titleId) {
        args.putInt(KEY_TITLE_RES_ID, titleId);
        return args;
    }

    public static void show(FragmentManager fm, BaseAlertDialogFragment dialogFragment, String dialogTag, Bundle args) {
        Fragments.show(fm, dialogFragment, dialogTag, args);
    }

    /**
     * Untagged variant; it forwards a null tag.
     */
    public static void show(FragmentManager fm, BaseAlertDialogFragment dialogFragment, Bundle args) {
        show(fm, dialogFragment, null, args);
    }

    @Override
    public void onAttach(Activity activity)
    {
        Log.d(this.logTag, "onAttach");
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(this.logTag, "onStart");
        super.onStart();
    }

    /**
     * Subclasses override this to swap the content area; the chooser dialogs, for example, return
     * a list layout.
     */
    protected int getContentLayoutResId(){
        return R.layout.dialog_content_simple;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared frame first. The content layout is then inflated with attachToRoot
        // true, so it becomes a child of content_wrapper at once.
        LayoutInflater dialogInflater = getActivity().getLayoutInflater();
        View view = dialogInflater.inflate(R.layout.dialog, container, false);
        TextView tvTitle = (TextView)view.findViewById(R.id.title);
        // The value is a string resource id, not text, so fillTitle must have been applied to the
        // arguments.
        tvTitle.setText(getArguments().getInt(KEY_TITLE_RES_ID));
        tvTitle.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
        dialogInflater.inflate(getContentLayoutResId(), (ViewGroup)view.findViewById(R.id.content_wrapper), true);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which is why this
        // happens in onCreateDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // With the dismiss message cleared, tearing down the view sends no dismiss message.
        // getDialog is null when the fragment is not being shown as a dialog, hence the check.
        if (getDialog() != null){
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        Log.d(this.logTag, "onStop");
        super.onStop();
    }


    @Override
    public void onDetach()
    {
        Log.d(this.logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(this.logTag, "onDestroy");
        super.onDestroy();
    }

}
