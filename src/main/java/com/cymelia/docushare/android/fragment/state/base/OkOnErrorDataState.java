/*
 * Error state whose dialog offers a single OK button; pressing OK or cancelling the dialog clears
 * showError and calls onOk.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.ClickListener;

public abstract class OkOnErrorDataState<Data> extends DataAndErrorState<Data> {

    public OkOnErrorDataState(Fragment fragment, String keyPrefix, int titleResId) {
        super(fragment, keyPrefix, titleResId);
    }
    
    @Override
    protected void prepareErrorDialogView(View dialogView, final Dialog errorDialog) {
        // Only the positive button is used, so the negative one is hidden.
        dialogView.findViewById(R.id.btn_negative).setVisibility(View.GONE);

        Button positiveBtn = (Button) dialogView.findViewById(R.id.btn_positive);
        positiveBtn.setText(R.string.ok);
        
        positiveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // The button dismisses the dialog itself, while a cancel comes through
                // onCancelErrorDialog; both paths end by clearing showError and calling onOk.
                errorDialog.dismiss();
                showError = false;
                onOk();
            }
        });
    }

    @Override
    protected void onCancelErrorDialog() {
        showError = false;
        onOk();
    }

    protected abstract void onOk();
}
