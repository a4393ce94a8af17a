/*
 * Runs a LoginTestTask for a given Account and reports a Result<Boolean> to a
 * LoginTestTaskFragmentListener. Unlike LoginTaskFragment, it carries the whole Account in the
 * arguments as JSON instead of looking it up by id. onCreate decodes it and builds a
 * LoginTaskParam with the activity. The outcome goes through handleTaskResult before notifyResult
 * forwards it.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.google.gson.Gson;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.LoginTestTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

public class LoginTestTaskFragment extends BaseTaskFragment<Boolean, LoginTestTaskFragment.LoginTestTaskFragmentListener> {

    public static final String TAG = "LoginTestTaskFragment";

    private static final String KEY_ACCOUNT = "account";

    private LoginTestTask task;

    public static LoginTestTaskFragment create(Account account) {
        Bundle args = new Bundle();
        // Gson turns the Account into a string so it fits in the Bundle; fields Gson skips, such
        // as transient ones, are lost on the way.
        args.putString(KEY_ACCOUNT, new Gson().toJson(account));
        return Fragments.setArguments(new LoginTestTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new LoginTestTask(getActivity()) {

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                handleTaskResult(result);
            }
        };
        // Decoding gives a new Account built from the JSON, not the instance that was passed to
        // create.
        onTaskCreated(task).execute(new LoginTaskParam(new Gson().fromJson(getArguments().getString(KEY_ACCOUNT), Account.class), getActivity()));
    }

    @Override
    protected void notifyResult() {
        listener.onLoginTestTaskFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.login_test_task_progress_message;
    }

    public interface LoginTestTaskFragmentListener {
        void onLoginTestTaskFinished(Result<Boolean> result);
    }
}
