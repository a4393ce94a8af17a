/*
 * Lets the user edit application settings in a dialog and stores nothing until Save is pressed.
 * onCreate copies either the stored preferences or the values saved across recreation into fields,
 * and onCreateView shows them in checkable rows whose listeners change only those fields. The
 * passcode row instead launches PassCodeLockActivity, and onActivityResult applies its outcome to
 * the fields and views. Save writes every field back to ApplicationPreferences and sends an
 * analytics event for each boolean that differs from the stored value; Cancel only dismisses.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.PassCodeLockActivity;
import com.cymelia.docushare.android.activity.base.ActivityHolder;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.CheckedTextViewClickListener;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.UnsafeCheckedTextViewClickListener;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public class SettingsDialogFragment extends DialogFragment implements ActivityHolder {

    private static final String TAG = "SettingsDialogFragment";

    /********* STATIC *******************************************************************************/

    public static void createAndShow(FragmentManager fm) {
        // Each call shows a fresh instance whose fields are loaded in onCreate.
        Fragments.show(fm, new SettingsDialogFragment(), TAG);
    }

    /**
     * Bundle keys are built once in the static block from the simple class name plus a suffix, for
     * example "SettingsDialogFragment.relative_dates".
     */
    private static final String KEY_RELATIVE_DATES;
    private static final String KEY_DOWNLOAD_CACHE;
    private static final String KEY_FULL_TEXT_SEARCH;
    private static final String KEY_PASSCODE_LOCK;
    private static final String KEY_PASSCODE_LOCK_VALUE;
    private static final String KEY_SEND_REPORTS;

    static {
        String className = SettingsDialogFragment.class.getSimpleName();
        KEY_RELATIVE_DATES = className + ".relative_dates";
        KEY_DOWNLOAD_CACHE = className + ".download_cache";
        KEY_FULL_TEXT_SEARCH = className + ".full_text_search";
        KEY_PASSCODE_LOCK = className + ".passcode_lock";
        KEY_PASSCODE_LOCK_VALUE = className + ".passcode_lock_value";
        KEY_SEND_REPORTS = className + ".send_reports";
    }

    /****************************************************************************************************/

    private ApplicationPreferences prefs;

    /**
     * Pending, unsaved values; they can differ from ApplicationPreferences until Save writes them
     * or Cancel drops them.
     */
    private boolean useRelativeDates;
    private boolean useDownloadCache;
    private boolean useFullTextSearch;
    private boolean usePassCodeLock;

    private boolean sendReports;

    /**
     * Passcode text returned by PassCodeLockActivity; Save writes it even when the lock ends up
     * disabled.
     */
    private String passCodeValue;

    /**
     * Kept as fields because onActivityResult updates them after the view is built.
     */
    private CheckedTextView passCodeLockView;
    private Button changePassCodeBtn;

    /**
     * Handles the four plain rows by view id; the passcode row has its own listener, and any other
     * id is ignored.
     */
    private final ClickListener generalSettingsListener = new UnsafeCheckedTextViewClickListener() {
        @Override
        protected void clickTextView(CheckedTextView view, boolean isChecked) {
            switch (view.getId()) {
                case R.id.relative_dates:
                    useRelativeDates = isChecked;
                    break;
                case R.id.download_cache:
                    useDownloadCache = isChecked;
                    break;
                case R.id.full_text_search:
                    useFullTextSearch = isChecked;
                    break;
                case R.id.send_reports:
                    sendReports = isChecked;
                    break;
            }
        }
    };

    private final ClickListener passLockListener = new CheckedTextViewClickListener() {

        @Override
        protected int getSafetyDelay() {
            return 500;
        }

        @Override
        protected void clickTextView(CheckedTextView view, boolean isChecked) {
            // Does nothing unless the fragment is resumed, so a click that arrives while it is
            // paused does not start the passcode activity.
            if (isResumed()) {
                // The change-passcode button is shown or hidden at once from the clicked state,
                // but usePassCodeLock changes only in onActivityResult, which then sets the row
                // and button from the real outcome, so cancelling the passcode screen reverts
                // both.
                applyEnabledStatusForChangePassCodeView(isChecked);

                if (isChecked) {
                    // Checking starts passcode creation and unchecking asks for the current
                    // passcode; each result returns with its own request code.
                    PassCodeLockActivity.startCreatePassCode(SettingsDialogFragment.this);
                } else {
                    PassCodeLockActivity.startEnterPassCodeLockOff(SettingsDialogFragment.this);
                }
            }
        }
    };

    private final ClickListener saveBtnListener = new ClickListener() {

        @Override
        protected void click(View view) {
            Log.d(TAG, "onClick: Save btn clicked");
            // sendEventIfNeeded returns the new value unchanged, so each setter receives the
            // dialog's value and the stored value is read only to decide on the event. Example:
            // stored relative dates false and field true sends one modified event naming that
            // action and stores true.
            prefs.setUseRelativeDates(sendEventIfNeeded(prefs.getUseRelativeDates(),
                    useRelativeDates, R.string.ga_action_use_relative_dates));
            prefs.setUseDownloadCache(sendEventIfNeeded(prefs.getUseDownloadCache(),
                    useDownloadCache, R.string.ga_action_use_download_cache));
            prefs.setUseFullTextSearch(sendEventIfNeeded(prefs.getUseFullTextSearch(),
                    useFullTextSearch, R.string.ga_action_full_text_search));
            prefs.setPassCodeLockEnabled(sendEventIfNeeded(prefs.getPassCodeLockEnabled(),
                    usePassCodeLock, R.string.ga_action_passcode_lock));
            // The passcode text is written as is, without a comparison or an event.
            prefs.setPassCodeLockValue(passCodeValue);
            prefs.setSendReports(sendEventIfNeeded(prefs.getSendReports(), sendReports,
                    R.string.ga_action_send_reports));

            dismiss();
        }

    };

    private final ClickListener cancelBtnListener = new ClickListener() {

        @Override
        protected void click(View view) {
            // Nothing has been written to preferences, so dismissing leaves the stored settings as
            // they were and the pending fields go away with the fragment.
            dismiss();
        }
    };

    /**************************************************************************************************/


    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        // Built from the activity; onCreate runs after the fragment is attached, so getActivity()
        // is available here.
        prefs = new ApplicationPreferences(getActivity());

        // A non-null bundle means the fragment is being recreated, so the unsaved edits written by
        // onSaveInstanceState are restored instead of the stored values; a missing boolean key
        // reads as false.
        if (savedBundle != null) {

            useRelativeDates = savedBundle.getBoolean(KEY_RELATIVE_DATES);
            useDownloadCache = savedBundle.getBoolean(KEY_DOWNLOAD_CACHE);
            useFullTextSearch = savedBundle.getBoolean(KEY_FULL_TEXT_SEARCH);
            usePassCodeLock = savedBundle.getBoolean(KEY_PASSCODE_LOCK);

            passCodeValue = savedBundle.getString(KEY_PASSCODE_LOCK_VALUE);

            sendReports = savedBundle.getBoolean(KEY_SEND_REPORTS);

        } else {

            useRelativeDates = prefs.getUseRelativeDates();
            useDownloadCache = prefs.getUseDownloadCache();
            useFullTextSearch = prefs.getUseFullTextSearch();
            usePassCodeLock = prefs.getPassCodeLockEnabled();

            passCodeValue = prefs.getPassCodeLockValue();

            sendReports = prefs.getSendReports();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the activity's inflater, then puts the settings content into the generic dialog
        // layout's content_wrapper, attaching it directly.
        LayoutInflater lytInflater = getActivity().getLayoutInflater();

        View root = lytInflater.inflate(R.layout.dialog, container, false);

        lytInflater
                .inflate(R.layout.dialog_content_settings,
                        (ViewGroup) root.findViewById(R.id.content_wrapper),
                        true);

        FindView find = FindView.inView(root);

        TextView titleView = find.text(R.id.title);
        titleView.setText(R.string.settings);
        titleView.setTypeface(DocuShareApp.get(getActivity()).typefaceRobotoThin);

        final CheckedTextView relativeDatesView = find.checkedText(R.id.relative_dates);
        final CheckedTextView downloadCacheView = find.checkedText(R.id.download_cache);
        final CheckedTextView fullTextSearch = find.checkedText(R.id.full_text_search);
        // This local shadows the sendReports field, which is why the field is read through
        // this.sendReports below.
        final CheckedTextView sendReports = find.checkedText(R.id.send_reports);

        passCodeLockView = find.checkedText(R.id.passcode_lock);

        changePassCodeBtn = find.button(R.id.passcode_lock_change);
        changePassCodeBtn.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View view) {
                TrackersFollowAnalytics.sendEventSettings(getActivity(),
                        R.string.ga_action_change_passcode);
                PassCodeLockActivity.startCreatePassCode(SettingsDialogFragment.this);
            }
        });

        relativeDatesView.setChecked(useRelativeDates);
        downloadCacheView.setChecked(useDownloadCache);
        fullTextSearch.setChecked(useFullTextSearch);
        passCodeLockView.setChecked(usePassCodeLock);
        // Only the button visibility is set here because the row's checked state was set on the
        // line above.
        applyEnabledStatusForChangePassCodeView(usePassCodeLock);
        sendReports.setChecked(this.sendReports);

        relativeDatesView.setOnClickListener(generalSettingsListener);
        downloadCacheView.setOnClickListener(generalSettingsListener);
        fullTextSearch.setOnClickListener(generalSettingsListener);
        passCodeLockView.setOnClickListener(passLockListener);
        sendReports.setOnClickListener(generalSettingsListener);

        Button negativeBtn = find.button(R.id.btn_negative);
        negativeBtn.setBackgroundColor(Color.parseColor("#BCC2CB"));
        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        negativeBtn.setOnClickListener(cancelBtnListener);

        Button positiveBtn = find.button(R.id.btn_positive);
        positiveBtn.setBackgroundColor(Color.parseColor("#3B93EC"));
        positiveBtn.setText(R.string.save);
        // Unlike the negative button, visibility is not set here, so the positive button keeps the
        // visibility given by the layout.
        positiveBtn.setOnClickListener(saveBtnListener);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window does not have its content yet, and requestWindowFeature must be called before
        // content is set, so the title is removed at this point.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // remove android standard title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /*********************** PASSCODE VIEWS *************************************************************/

    private void applyEnabledStatusForChangePassCodeView(boolean isPassCodeEnabled) {
        // Used where the row's checked state is already right, after a click or during setup;
        // changeStatusForPassCodeViews also sets the checked state.
        setVisibleToChangePassCodeBtn(isPassCodeEnabled);
    }

    private void changeStatusForPassCodeViews(boolean isPassCodeEnabled) {
        // Forces both the row and the button to the given state; onActivityResult uses this to
        // undo the click's toggle when the passcode screen is cancelled.
        passCodeLockView.setChecked(isPassCodeEnabled);
        setVisibleToChangePassCodeBtn(isPassCodeEnabled);
    }

    private void setVisibleToChangePassCodeBtn(boolean isPassCodeEnabled) {
        // GONE also removes the button's space from the layout.
        changePassCodeBtn.setVisibility(isPassCodeEnabled ? View.VISIBLE : View.GONE);
    }

    /****************************************************************************************************/

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Every pending field is stored under the same key onCreate reads, so unsaved edits
        // survive recreation.
        savedInstanceState.putBoolean(KEY_RELATIVE_DATES, useRelativeDates);
        savedInstanceState.putBoolean(KEY_DOWNLOAD_CACHE, useDownloadCache);
        savedInstanceState.putBoolean(KEY_FULL_TEXT_SEARCH, useFullTextSearch);
        savedInstanceState.putBoolean(KEY_PASSCODE_LOCK, usePassCodeLock);

        savedInstanceState.putString(KEY_PASSCODE_LOCK_VALUE, passCodeValue);

        savedInstanceState.putBoolean(KEY_SEND_REPORTS, sendReports);
    }

    // Handle activity result returned after passcode activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PassCodeLockActivity.REQUEST_CODE_CREATE_PASSCODE) {

            // Only an OK result turns the lock on and replaces passCodeValue, and only then is
            // data read; otherwise both keep their values. The change-passcode button arrives here
            // too, with the lock already on.
            if (resultCode == Activity.RESULT_OK) {
                usePassCodeLock = true;
                passCodeValue = data.getStringExtra(PassCodeLockActivity.KEY_NEW_PASSCODE);
            }
            changeStatusForPassCodeViews(usePassCodeLock);
        } else if (requestCode == PassCodeLockActivity.REQUEST_CODE_ENTER_PASSCODE_LOCK_OFF) {

            // Only an OK result turns the lock off, and passCodeValue keeps its old text; any
            // other result leaves the lock on and the row is checked again.
            if (resultCode == Activity.RESULT_OK) {
                usePassCodeLock = false;
            }
            changeStatusForPassCodeViews(usePassCodeLock);
        }

        // Runs for every request code, including those not matched above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns newValue in every case so the call can wrap a setter argument; the event is sent
     * only when the value changed and carries the string resolved from idActionResource.
     */
    private boolean sendEventIfNeeded(boolean originalValue, boolean newValue, int idActionResource) {
        if (originalValue != newValue) {
            TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                    R.string.ga_action_setting_modified,
                    getContext().getResources().getString(idActionResource));
        }
        return newValue;
    }

}
