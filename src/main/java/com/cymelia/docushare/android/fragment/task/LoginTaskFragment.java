/*
 * Signs in with a stored account and reports a Result<LoginTaskData> to a
 * LoginTaskFragmentListener. create records only the account id in the arguments via
 * LoginDataState. onCreate loads the matching Account through AccountDao and runs a LoginTask with
 * it and the activity. The outcome goes through handleTaskResult, and notifyResult forwards it to
 * the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

public class LoginTaskFragment extends BaseTaskFragment<LoginTaskData, LoginTaskFragment.LoginTaskFragmentListener> {

    public static final String TAG = "LoginTaskFragment";

    private LoginTask task;

    public static LoginTaskFragment create(String accountId) {
        Bundle args = new Bundle();
        // Only the id is stored, so the Account is read from AccountDao each time onCreate runs.
        args = LoginDataState.put(args, accountId);
        return Fragments.setArguments(new LoginTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new LoginTask(getActivity()) {

            @Override
            protected void onPostExecute(Result<LoginTaskData> result) {
                handleTaskResult(result);
            }
        };
        AccountDao accountDao = new AccountDao(getActivity());
        // Reads the literal key "account_id", so this works only while LoginDataState.put stores
        // the id under that key.
        Account account = accountDao.get(getArguments().getString("account_id"));
        onTaskCreated(task).execute(new LoginTaskParam(account, getActivity()));
    }

    @Override
    protected void notifyResult() {
        listener.onLoginTaskFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.login_task_progress_message;
    }

    public interface LoginTaskFragmentListener {
        void onLoginTaskFinished(Result<LoginTaskData> result);
    }
}
