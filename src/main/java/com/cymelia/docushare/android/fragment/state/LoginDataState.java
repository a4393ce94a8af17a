/*
 * Runs a login task for one account and keeps the application-wide login data in step with it. On
 * create it restores the account id and seeds its result from the application's cached login data.
 * When that data does not hold a session for the same account, compute adds a LoginTaskFragment
 * keyed by the account id. The task reports through onLoginTaskFinished, which stores successful
 * data on the application object before handing the result to the base state. The listener is
 * attached in onResume and detached in onPause, so the task only calls back while the screen is
 * active.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.LoginTaskFragment;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;

public abstract class LoginDataState extends RetryBackOnErrorDataState<LoginTaskData>
        implements LoginTaskFragment.LoginTaskFragmentListener {

    private static final String TAG = LoginDataState.class.getSimpleName();

    public static final String KEY_ACCOUNT_ID = "account_id";

    public static Bundle put(@NonNull Bundle bundle, @NonNull String accountId) {
        bundle.putString(KEY_ACCOUNT_ID, accountId);
        return bundle;
    }

    private String accountId;

    public LoginDataState(@NonNull Fragment fragment) {
        super(fragment, TAG, R.string.error_title_login);
    }

    @Override
    public void onLoginTaskFinished(@NonNull Result<LoginTaskData> result) {
        // Only a successful result replaces the shared login data. A failure leaves the earlier
        // data in place but still goes to onTaskFinished.
        if (result.success) {
            DocuShareApp.get(getActivity()).loginTaskData = result.data;
        }
        onTaskFinished(result, findLoginTaskFragment());
    }

    @Override
    public boolean onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A task fragment left from an earlier instance is cleaned before any state is read back.
        clean(findLoginTaskFragment());
        DocuShareApp docuShareApp = DocuShareApp.get(getActivity());
        // With no cached data an empty LoginTaskData stands in, so reading data.accountId below
        // needs no null check.
        LoginTaskData data = docuShareApp.loginTaskData == null ? new LoginTaskData() :
                docuShareApp.loginTaskData;
        // First non-null account id: saved state, current value, then the cached login data.
        accountId = Iterables.find(Lists.newArrayList(savedInstanceState.getString(KEY_ACCOUNT_ID),
                accountId, data.accountId), Predicates.notNull());
        // If the saved state, the field and the cached data all lack an account id, Iterables.find
        // above throws NoSuchElementException before this line is reached.
        result = Result.success(data);
        if (!isReady(docuShareApp.loginTaskData) && isReady()) {
            docuShareApp.loginTaskData = result.data;
        }
        return true;
    }

    @Override
    public Bundle onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        return put(outState, accountId);
    }

    @Override
    public void onResume(@NonNull Bundle ready) {
        super.onResume(ready);
        setListener(this, findLoginTaskFragment());
    }

    @Override
    public void onPause(@NonNull Bundle ready) {
        super.onPause(ready);
        setListener(findLoginTaskFragment());
    }

    @Override
    protected boolean onBack() {
        // Always returns false, because this state keeps no earlier result to go back to.
        return false;
    }

    @Override
    public boolean isReady() {
        return super.isReady() && isReady(result.data);
    }

    @Override
    public void compute() {
        // A task is added only when onPreCompute allows it and setListener returns null for the
        // looked-up fragment, so an existing login task is reused rather than started twice.
        if (onPreCompute() && null == setListener(this, findLoginTaskFragment())) {
            addFragment(this, LoginTaskFragment.create(accountId));
        }
    }

    private LoginTaskFragment findLoginTaskFragment() {
        return (LoginTaskFragment) findFragmentByTag(LoginTaskFragment.TAG);
    }

    /**
     * Objects.equal treats two null account ids as equal. Data with an id of "a" counts as ready
     * for account "a" only once its session is set.
     */
    private boolean isReady(LoginTaskData data) {
        return data != null && Objects.equal(data.accountId, accountId) && data.session != null;
    }
}
