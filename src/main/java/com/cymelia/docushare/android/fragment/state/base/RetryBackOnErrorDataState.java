/*
 * Error state whose dialog offers Retry, which computes again, and Back, which calls onBack;
 * cancelling the dialog counts as Back. It also keeps the last successful result in previousResult
 * before a new task outcome replaces it.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.task.model.Result;

public abstract class RetryBackOnErrorDataState<Data> extends DataAndErrorState<Data> {

    protected Result<Data> previousResult;
    
    public RetryBackOnErrorDataState(Fragment fragment, String keyPrefix, int titleResId) {
        super(fragment, keyPrefix, titleResId);
    }

    @Override
    protected <T> void onTaskFinished(Result<Data> result, BaseTaskFragment<?, T> fragment) {
        // True only when a current result exists and succeeded; for example, a success followed by
        // a failure leaves previousResult holding the success.
        if (!(this.result == null || !this.result.success)) {
            previousResult = this.result;
        }
        super.onTaskFinished(result, fragment);
    }
    
    @Override
    protected void prepareErrorDialogView(View dialogView, final Dialog errorDialog) {
        Button negativeBtn = (Button) dialogView.findViewById(R.id.btn_negative);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setText(R.string.back);

        negativeBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                errorDialog.dismiss();
                showError = false;
                onBack();
            }
        });
        Button positiveBtn = (Button) dialogView.findViewById(R.id.btn_positive);
        positiveBtn.setText(R.string.retry);

        positiveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                errorDialog.dismiss();
                showError = false;
                // The qualified call makes the anonymous listener use the state's onRetry, which
                // subclasses may override; the default just calls compute.
                RetryBackOnErrorDataState.this.onRetry();
            }
        });
    }

    protected void onRetry() {
        compute();
    }
    
    @Override
    protected void onCancelErrorDialog() {
        // showError is cleared first so a dismissed error no longer holds the state unready.
        showError = false;
        onBack();
    }
    
    protected abstract boolean onBack();
}
