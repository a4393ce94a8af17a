/*
 * Dialog that creates a new account or edits an existing one. Without saved state, a null account
 * after the base class's loadAccount means create mode: a new Account gets a random id not already
 * in the DAO, plus default values. With saved state, the fields are read back from the keys
 * written by onSaveInstanceState. Text watchers, attached in onResume and removed in onPause, copy
 * each field into account and recompute whether Save is enabled. Save starts a
 * LoginTestTaskFragment; onLoginTestTaskFinished then stores the account and dismisses on success,
 * or shows an alert on failure.
 */
package com.cymelia.docushare.android.fragment.account;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.AlertDialogOkFragment;
import com.cymelia.docushare.android.fragment.task.LoginTestTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.UnsafeCheckedTextViewClickListener;
import com.cymelia.docushare.android.helpers.stubs.TextWatcherStub;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.Set;
import java.util.UUID;

public class EditAccountFragment extends BaseSingleAccountFragment implements LoginTestTaskFragment.LoginTestTaskFragmentListener {
    private static final String TAG = "EditAccountFragment";
    /**
     * Each key is the class's simple name plus a suffix, for example "EditAccountFragment.port",
     * which keeps these entries apart from others in the same saved-state Bundle.
     */
    private static final String
            KEY_CREATING_NEW_ACCOUNT = EditAccountFragment.class.getSimpleName() + ".creating_new_account",
            KEY_ID = EditAccountFragment.class.getSimpleName() + ".id",
            KEY_DOMAIN = EditAccountFragment.class.getSimpleName() + ".domain",
            KEY_USERNAME = EditAccountFragment.class.getSimpleName() + ".username",
            KEY_PASSWORD = EditAccountFragment.class.getSimpleName() + ".password",
            KEY_SERVER_ADDRESS = EditAccountFragment.class.getSimpleName() + ".server_address",
            KEY_DESCRIPTION = EditAccountFragment.class.getSimpleName() + ".description",
            KEY_PORT = EditAccountFragment.class.getSimpleName() + ".port",
            KEY_SERVICE_DOCUMENT = EditAccountFragment.class.getSimpleName() + ".service_document",
            KEY_HTTPS = EditAccountFragment.class.getSimpleName() + ".https";

    /**
     * Chooses the create or edit title. It is saved with the form, so a recreated dialog keeps its
     * mode.
     */
    private boolean creatingNewAccount;

    private EditText domainEditText;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText serverAddressEditText;
    private EditText descriptionEditText;
    private EditText portEditText;
    private EditText serviceDocumentEditText;

    private Button saveBtn;

    /**
     * With no account, no id goes into the arguments, so the dialog opens in create mode.
     */
    public static void show(FragmentManager fragmentManager) {
        show(fragmentManager, (Account) null);
    }

    public static void show(FragmentManager fragmentManager, Account account) {
        show(fragmentManager, new EditAccountFragment(), account, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // In create mode the restored values, including the random id picked earlier, go into
            // a new Account. In edit mode super.onCreate has already loaded the stored account,
            // and the saved, not-yet-stored edits overwrite its fields.
            if (creatingNewAccount = savedInstanceState.getBoolean(KEY_CREATING_NEW_ACCOUNT)) {
                account = new Account();
            }

            account.id = savedInstanceState.getString(KEY_ID);
            account.domain = savedInstanceState.getString(KEY_DOMAIN);
            account.username = savedInstanceState.getString(KEY_USERNAME);
            account.password = savedInstanceState.getString(KEY_PASSWORD);
            account.serverAddress = savedInstanceState.getString(KEY_SERVER_ADDRESS);
            account.description = savedInstanceState.getString(KEY_DESCRIPTION);
            account.port = savedInstanceState.getString(KEY_PORT);
            account.serviceDocument = savedInstanceState.getString(KEY_SERVICE_DOCUMENT);
            account.https = savedInstanceState.getBoolean(KEY_HTTPS);

            account.accountColor = account.accountColor;
        } else {
            // account is null here only when the arguments carried no id, or the base class's
            // loadAccount found nothing for it.
            if (creatingNewAccount = account == null) {
                // creating a new account...

                account = new Account();
                account.id = UUID.randomUUID().toString();
                account.serviceDocument = getString(R.string.service_document_default_value);
                account.domain = getString(R.string.domain_default_value);
                account.accountColor = Account.getRandomAccountColor();

                // make sure there is no other account with the same id...
                Set<String> ids = accountDao.keySet();
                // Draws new UUIDs until the id is absent from the DAO's key set, so a new account
                // never takes over an existing one's key.
                while (ids.contains(account.id)) {
                    account.id = UUID.randomUUID().toString();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared dialog frame first, then adds the account form into its
        // content_wrapper (attachToRoot true), so the returned view holds both.
        LayoutInflater dialogContentInflater = getActivity().getLayoutInflater();

        View view = dialogContentInflater.inflate(R.layout.dialog, container, false);
        dialogContentInflater.inflate(R.layout.dialog_content_account_edit, (ViewGroup) view.findViewById(R.id.content_wrapper), true);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // SOFT_INPUT_ADJUST_RESIZE makes the dialog window shrink when the keyboard opens instead
        // of sitting under it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FindView findView = FindView.inView(view);

        TextView title = findView.text(R.id.title);
        title.setText(creatingNewAccount ? R.string.account_create : R.string.account_edit);

        DocuShareApp docuShare = DocuShareApp.get(getActivity());
        title.setTypeface(docuShare.typefaceRobotoThin);

        saveBtn = findView.button(R.id.btn_positive);
        saveBtn.setText(R.string.save);
        saveBtn.setBackgroundColor(Color.parseColor("#3B93EC"));

        // saveBtn must be assigned before this call, because changeSaveEnabled uses it. The
        // watchers that also call it are attached only in onResume, after this point.
        changeSaveEnabled();

        domainEditText = findView.edit(R.id.domain);
        usernameEditText = findView.edit(R.id.username);
        passwordEditText = findView.edit(R.id.password);
        serverAddressEditText = findView.edit(R.id.server_address);
        descriptionEditText = findView.edit(R.id.description);
        portEditText = findView.edit(R.id.port);
        serviceDocumentEditText = findView.edit(R.id.service_document);

        // Keeps the port in step with HTTPS. Checking it with an empty port fills in "443".
        // Unchecking clears the port only when it is exactly "443", so a custom value such as
        // "8443" survives. Because the dialog is resumed during a click, portTextWatcher copies
        // these setText changes into account.port.
        findView.checkedText(R.id.https).setOnClickListener(new UnsafeCheckedTextViewClickListener() {
            @Override
            protected void clickTextView(CheckedTextView textView, boolean checked) {
                account.https = checked;

                String port = portEditText.getText().toString().trim();
                if (checked) {
                    if (port.isEmpty()) {
                        portEditText.setText("443");
                    }
                } else {
                    if ("443".equals(port)) {
                        portEditText.setText("");
                    }
                }
            }
        });

        // Save does not write to the DAO directly. It starts a login test on the current account
        // through TaskFragments.addFragment, and the account is stored only when
        // onLoginTestTaskFinished reports success.
        saveBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                FragmentManager fragmentManager = getFragmentManager();

                EditAccountFragment accountFragment = EditAccountFragment.this;
                LoginTestTaskFragment loginTaskFragment = LoginTestTaskFragment.create(accountFragment.account);
                TaskFragments.addFragment(fragmentManager, accountFragment, loginTaskFragment);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The running test is found by tag, so a test started before a pause or recreation reports
        // to this instance; onPause clears the listener again.
        LoginTestTaskFragment loginTestTaskFragment = findLoginTestTaskFragment();

        TaskFragments.setListener(this, loginTestTaskFragment);

        // Watchers exist only while the dialog is resumed. Text set earlier, by
        // fillViewWithAccount or by restored view state, therefore does not pass through them; the
        // account already holds those values.
        domainEditText.addTextChangedListener(domainTextWatcher);
        usernameEditText.addTextChangedListener(usernameTextWatcher);
        passwordEditText.addTextChangedListener(passwordTextWatcher);
        serverAddressEditText.addTextChangedListener(serverAddressTextWatcher);
        descriptionEditText.addTextChangedListener(descriptionTextWatcher);
        portEditText.addTextChangedListener(portTextWatcher);
        serviceDocumentEditText.addTextChangedListener(serviceDocumentTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();

        LoginTestTaskFragment loginTestTaskFragment = findLoginTestTaskFragment();

        TaskFragments.setListener(null, loginTestTaskFragment);

        domainEditText.removeTextChangedListener(domainTextWatcher);
        usernameEditText.removeTextChangedListener(usernameTextWatcher);
        passwordEditText.removeTextChangedListener(passwordTextWatcher);
        serverAddressEditText.removeTextChangedListener(serverAddressTextWatcher);
        descriptionEditText.removeTextChangedListener(descriptionTextWatcher);
        portEditText.removeTextChangedListener(portTextWatcher);
        serviceDocumentEditText.removeTextChangedListener(serviceDocumentTextWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the fields the form edits, plus the mode flag, are written; onCreate reads back the
        // same keys.
        outState.putBoolean(KEY_CREATING_NEW_ACCOUNT, creatingNewAccount);

        outState.putString(KEY_ID, account.id);
        outState.putString(KEY_DOMAIN, account.domain);
        outState.putString(KEY_USERNAME, account.username);
        outState.putString(KEY_PASSWORD, account.password);
        outState.putString(KEY_SERVER_ADDRESS, account.serverAddress);
        outState.putString(KEY_DESCRIPTION, account.description);
        outState.putString(KEY_PORT, account.port);
        outState.putString(KEY_SERVICE_DOCUMENT, account.serviceDocument);
        outState.putBoolean(KEY_HTTPS, account.https);
    }

    @Override
    public void onLoginTestTaskFinished(Result<Boolean> result) {
        // The finished task fragment is removed first, whether the test succeeded or failed.
        TaskFragments.removeFragment(getFragmentManager(), findLoginTestTaskFragment());

        if (result.success) {
            TrackersFollowAnalytics.sendEventAccounts(getActivity(), R.string.ga_action_save_account, getString(R.string.ga_label_success));

            // The account is stored only after the login test passes.
            accountDao.put(account);

            DocuShareApp docuShare = DocuShareApp.get(getActivity());
            LoginTaskData loginTaskData = docuShare.loginTaskData;

            // Cached login data that belongs to this account id is cleared, so it is not reused
            // after the account changes.
            if (loginTaskData != null && account.id.equals(loginTaskData.accountId)) {
                docuShare.loginTaskData = null;
            }

            // Goes through BaseSingleAccountFragment.dismiss, which reloads the accounts list
            // before closing.
            dismiss();
        } else {
            TrackersFollowAnalytics.sendEventAccounts(getActivity(), R.string.ga_action_save_account, result.error.getMessage());
            // Shown with the child fragment manager, so the alert belongs to this dialog and the
            // form stays open for another try.
            AlertDialogOkFragment.show(getChildFragmentManager(), R.string.save_account, R.string.save_account_fail);
        }
    }

    /**
     * Each watcher copies its field into account. The port and service-document watchers skip
     * changeSaveEnabled because those two fields are not required for saving.
     */
    private final TextWatcherStub

            domainTextWatcher = new TextWatcherStub() {
        @Override
        public void afterTextChanged(Editable editable) {
            account.domain = editable.toString();
            changeSaveEnabled();
        }
    },

            usernameTextWatcher = new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable editable) {
                    account.username = editable.toString();
                    changeSaveEnabled();
                }
            },

            passwordTextWatcher = new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable editable) {
                    account.password = editable.toString();
                    changeSaveEnabled();
                }
            },

            serverAddressTextWatcher = new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable editable) {
                    account.serverAddress = editable.toString();
                    changeSaveEnabled();
                }
            },

            portTextWatcher = new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable editable) {
                    account.port = editable.toString();
                }
            },

            descriptionTextWatcher = new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable editable) {
                    account.description = editable.toString();
                    changeSaveEnabled();
                }
            },

            serviceDocumentTextWatcher = new TextWatcherStub() {
                @Override
                public void afterTextChanged(Editable editable) {
                    account.serviceDocument = editable.toString();
                }
            };

    /**
     * Save is enabled only when the smallest trimmed length of the five required fields is above
     * zero, which means all five are non-blank. Example: a username of "  " has length 0, so the
     * minimum is 0 and Save is disabled.
     */
    private void changeSaveEnabled() {
        saveBtn.setEnabled(Ordering.natural().min(
                length(account.domain),
                length(account.username),
                length(account.password),
                length(account.serverAddress),
                length(account.description)
        ) > 0);
    }

    /**
     * A null field counts as length 0, the same as an empty or whitespace-only one.
     */
    private int length(String s) {
        return s == null ? 0 : s.trim().length();
    }

    /**
     * Looked up by LoginTestTaskFragment.TAG in the same fragment manager, which is how onResume,
     * onPause and the finish callback reach the running test.
     */
    private LoginTestTaskFragment findLoginTestTaskFragment() {
        return TaskFragments.findByTag(getFragmentManager(), LoginTestTaskFragment.TAG);
    }
}
