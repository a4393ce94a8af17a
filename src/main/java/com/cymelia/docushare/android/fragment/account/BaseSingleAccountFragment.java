/*
 * Base dialog for a single account. show stores the account's id in the arguments. onCreate loads
 * the matching Account from AccountDao into the protected account field. onViewCreated copies its
 * fields into the form. Subclasses share accountDao and account. On dismiss, any AccountsFragment
 * in main_content is told to reload before the dialog closes.
 */
package com.cymelia.docushare.android.fragment.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.WideDialogFragment;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;

public class BaseSingleAccountFragment extends WideDialogFragment {
    protected static final String ACCOUNT_ID = "account_id";

    protected AccountDao accountDao;
    protected Account account;

    /**
     * Passing a null account leaves out the id argument, so loadAccount keeps account null;
     * EditAccountFragment reads that as "create a new account".
     */
    protected static <T extends BaseSingleAccountFragment> void show(FragmentManager fragmentManager, T fragment, Account account, String tag) {
        Bundle arguments = new Bundle();
        if(account != null) {
            arguments.putString(ACCOUNT_ID, account.id);
        }

        Fragments.show(fragmentManager, fragment, tag, arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountDao = new AccountDao(getActivity());

        loadAccount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fillViewWithAccount(view);
    }

    /**
     * Runs from onCreate after accountDao is set, which it depends on. With no arguments or no id,
     * account is left as it was, null for a new fragment.
     */
    protected void loadAccount() {
        if (getArguments() != null) {
            String id = getArguments().getString(ACCOUNT_ID);

            if (id != null) {
                account = accountDao.get(id);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Disable the title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Does nothing when account is null, so a create dialog opens with empty fields. The setText
     * calls here run before EditAccountFragment attaches its text watchers.
     */
    protected void fillViewWithAccount(View view) {
        if (account != null) {
            FindView findView = FindView.inView(view);

            findView.text(R.id.domain).setText(account.domain);
            findView.text(R.id.username).setText(account.username);
            findView.text(R.id.password).setText(account.password);
            findView.text(R.id.server_address).setText(account.serverAddress);
            findView.text(R.id.description).setText(account.description);
            findView.checkedText(R.id.https).setChecked(account.https);
            findView.text(R.id.port).setText(account.port);
            findView.text(R.id.service_document).setText(account.serviceDocument);
        }
    }

    @Override
    public void dismiss() {
        // The list is reloaded before super.dismiss, so the accounts screen under the dialog shows
        // the saved or edited account once the dialog goes away.
        Fragment accountsFragment = getFragmentManager().findFragmentById(R.id.main_content);
        if (accountsFragment instanceof AccountsFragment) {
            ((AccountsFragment) accountsFragment).reloadAccounts();
        }

        super.dismiss();
    }
}
