/*
 * Adds error reporting to the task-based state: a failed task sets showError and keeps the
 * throwable, both saved under prefixed keys, and a dialog built from the throwable shows the
 * error. While showError is set the state is not ready. The dialog is dismissed on pause and
 * rebuilt on resume or before a new compute, but on resume only if no earlier state is still
 * unready, unless this state is computing. Subclasses supply the dialog buttons and the cancel
 * action.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.task.model.Result;

public abstract class DataAndErrorState<Data> extends BaseDataState<Data> {

    /**
     * Cleared by subclasses when the user answers the dialog; the state becomes ready again only
     * if its stored result succeeded.
     */
    protected boolean showError;
    private Throwable throwable;
    /**
     * True from onPreCompute until the end of onTaskFinished, which lets the dialog show even when
     * an earlier state is unready.
     */
    private boolean computing;
    private Dialog errorDialog;
    private final String keyShowError;
    private final String keyThrowable;
    private final int titleResId;
    
    public DataAndErrorState(Fragment fragment, String keyPrefix, int titleResId) {
        super(fragment);
        keyShowError = keyPrefix + ".SHOW_ERROR";
        keyThrowable = keyPrefix + ".THROWABLE";
        this.titleResId = titleResId;
    }

    @Override
    public boolean onCreate(Bundle args) {
        // A missing key keeps the current value, so restoring from a bundle without saved state
        // does not clear a pending error.
        showError = args.getBoolean(keyShowError, showError);
        Throwable t = (Throwable) args.getSerializable(keyThrowable);
        if (t != null) {
            throwable = t;
        }
        // Always true, so StateList.onCreate always keeps this state.
        return true;
    }

    @Override
    public Bundle onSaveInstanceState(Bundle args) {
        Log.d(getClass().getSimpleName(), "onSaveInstanceState");
        args.putBoolean(keyShowError, showError);
        args.putSerializable(keyThrowable, throwable);
        return args;
    }

    @Override
    public boolean isReady() {
        return !showError && super.isReady();
    }

    @Override
    protected <T> void onTaskFinished(Result<Data> result, BaseTaskFragment<?, T> fragment) {
        // Set before calling super, so onError, reached from there, sees showError true and
        // computing still true and builds the dialog.
        showError = !result.success;
        throwable = result.error;
        super.onTaskFinished(result, fragment);
        computing = false;
    }

    @Override
    protected void onError(Throwable error) {
        constructErrorDialog(error);
    }

    @Override
    public void onResume(Bundle args) {
        // Runs before super.onResume so has_not_ready reflects only earlier states, not this one,
        // which counts as unready while it shows an error.
        constructErrorDialog(args);
        super.onResume(args);
    }

    @Override
    public void onPause(Bundle args) {
        dismissErrorDialog();
    }

    protected boolean onPreCompute() {
        computing = true;
        constructErrorDialog();
        // Returns false while an error is pending, after showing that error's dialog again.
        return !showError;
    }

    protected void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    protected void constructErrorDialog(Bundle args) {
        constructErrorDialog(throwable, args.getBoolean("has_not_ready"));
    }
    
    protected void constructErrorDialog() {
        constructErrorDialog(throwable);
    }
    
    protected void constructErrorDialog(Throwable t) {
        constructErrorDialog(t, false);
    }
    
    protected void constructErrorDialog(Throwable t, boolean hasNotReady) {
        // For example, with showError true, computing false and has_not_ready true, an earlier
        // state is unready, so no dialog is shown.
        if (showError && (computing || !hasNotReady)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog, null);
            TextView dialogTitle = (TextView) dialogView.findViewById(R.id.title);
            dialogTitle.setText(titleResId);
            dialogTitle.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);
            inflater.inflate(R.layout.dialog_content_simple,
                    (ViewGroup) dialogView.findViewById(R.id.content_wrapper), true);
            TextView messageText = (TextView) dialogView.findViewById(R.id.message);
            messageText.setText(ErrorHelper.convertSimpleSessionActionError(t).errorType.messageResId);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    errorDialog = null;
                    onCancelErrorDialog();
                }
            });
            // Any open dialog is dismissed first so errorDialog tracks at most one.
            dismissErrorDialog();
            final Dialog errorDialog = dialogBuilder.create();
            this.errorDialog = errorDialog;
            prepareErrorDialogView(dialogView, errorDialog);
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.show();
        }
    }
    
    protected abstract void prepareErrorDialogView(View dialogView, Dialog errorDialog);

    protected abstract void onCancelErrorDialog();
}
