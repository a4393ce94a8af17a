/*
 * Reads and writes app-wide settings as single keys in the "ApplicationPreferences" preferences
 * file, and each getter falls back to a fixed default when its key is absent. Most setters write
 * through apply and the last error string through commit. Changing the relative-dates setting also
 * posts a local broadcast so listeners can redraw dates.
 */
package com.cymelia.docushare.android.model.preferences;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stores application preferences in shared preferences storage.
 *
 */
public class ApplicationPreferences extends BaseSharedPreferences {
    private static final String TAG = ApplicationPreferences.class.getSimpleName();
    /**
     * Resolves to "ApplicationPreferences.DATE_FORMAT_CHANGED", and receivers registered with the
     * same LocalBroadcastManager get it.
     */
    public static final String ACTION_DATE_FORMAT_CHANGED = TAG + ".DATE_FORMAT_CHANGED";

    // Preferences keys.
    private static final String KEY_FULL_TEXT_SEARCH = "full_text_search";
    private static final String KEY_RELATIVE_DATES = "relative_dates";
    private static final String KEY_DOWNLOAD_CACHE = "download_cache";
    private static final String KEY_IS_TUTORIAL_SHOWN = "is_tutorial_shown";
    private static final String KEY_IS_INTRO_SHOWN = "is_intro_shown";
    private static final String KEY_PASS_CODE_LOCK_ENABLED = "passcode_lock_enabled";
    private static final String KEY_PASS_CODE_LOCK_VALUE = "pass_code_lock_value";
    private static final String KEY_PREVIEW_FILE_NAMES_IN_USE = "preview_file_names_in_use";
    private static final String KEY_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED = "is_default_accounts_setup_required";
    private static final String KEY_SEND_REPORTS = "send_reports";
    
    private static final String KEY_LAST_ERROR_STRING = "last_error_string";

    // Preferences default values.
    private static final boolean DEFAULT_FULL_TEXT_SEARCH = true;
    private static final boolean DEFAULT_RELATIVE_DATES = false;
    private static final boolean DEFAULT_DOWNLOAD_CACHE = false;
    private static final boolean DEFAULT_IS_TUTORIAL_SHOWN = false;
    private static final boolean DEFAULT_IS_INTRO_SHOWN = false;
    private static final boolean DEFAULT_PASS_CODE_LOCK_ENABLED = false;
    /**
     * A null default means getPassCodeLockValue returns null until a code has been stored.
     */
    private static final String DEFAULT_PASS_CODE_LOCK_VALUE = null;
    private static final String DEFAULT_LAST_ERROR_STRING = null;
    /**
     * Defaults to true, so a fresh install reports that default account setup is still needed
     * until the setter stores false.
     */
    private static final boolean DEFAULT_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED = true;
    private static final boolean DEFAULT_SEND_REPORTS = true;

    // Helper to broadcast events.
    private final LocalBroadcastManager broadcastManager;

    /**
     * Constructor.
     *
     * @param context given context.
     */
    public ApplicationPreferences(final Context context) {
        super(context, ApplicationPreferences.class);
        // LocalBroadcastManager delivers intents only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public boolean isDefaultAccountsSetupRequired() {
        return getValue(KEY_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED, DEFAULT_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED);
    }

    public void setDefaultAccountsSetupRequired(final boolean value) {
        putValue(KEY_IS_DEFAULT_ACCOUNTS_SETUP_REQUIRED, value);
    }

    public boolean getUseRelativeDates() {
        return getValue(KEY_RELATIVE_DATES, DEFAULT_RELATIVE_DATES);
    }

    public void setUseRelativeDates(final boolean value) {
        // The old value is read before writing so the broadcast fires only on an actual change:
        // false to true sends it, true to true does not.
        final boolean oldValue = getUseRelativeDates();
        putValue(KEY_RELATIVE_DATES, value);
        if (oldValue != value) {
            // The write is applied before the broadcast, so a receiver calling getUseRelativeDates
            // sees the new value.
            broadcastManager.sendBroadcast(new Intent(ACTION_DATE_FORMAT_CHANGED));
        }
    }

    public boolean getUseDownloadCache() {
        return getValue(KEY_DOWNLOAD_CACHE, DEFAULT_DOWNLOAD_CACHE);
    }

    public void setUseDownloadCache(final boolean value) {
        putValue(KEY_DOWNLOAD_CACHE, value);
    }

    public boolean getUseFullTextSearch() {
        return getValue(KEY_FULL_TEXT_SEARCH, DEFAULT_FULL_TEXT_SEARCH);
    }

    public void setUseFullTextSearch(final boolean value) {
        putValue(KEY_FULL_TEXT_SEARCH, value);
    }

    public boolean getPassCodeLockEnabled() {
        return getValue(KEY_PASS_CODE_LOCK_ENABLED, DEFAULT_PASS_CODE_LOCK_ENABLED);
    }

    public void setPassCodeLockEnabled(final boolean value) {
        putValue(KEY_PASS_CODE_LOCK_ENABLED, value);
    }

    public String getPassCodeLockValue() {
        return getValue(KEY_PASS_CODE_LOCK_VALUE, DEFAULT_PASS_CODE_LOCK_VALUE);
    }

    public void setPassCodeLockValue(final String value) {
        putValue(KEY_PASS_CODE_LOCK_VALUE, value);
    }

    public Set<String> getPreviewFileNamesInUse() {
        // When nothing has been stored, a fresh empty HashSet is returned instead of null.
        return preferences.getStringSet(KEY_PREVIEW_FILE_NAMES_IN_USE, new HashSet<String>());
    }

    public void putPreviewFileNamesInUse(final Set<String> values) {
        // The whole set replaces the stored one, and there is no per-name add or remove.
        edit().putStringSet(KEY_PREVIEW_FILE_NAMES_IN_USE, values).apply();
    }

    public boolean isTutorialShown() {
        return getValue(KEY_IS_TUTORIAL_SHOWN, DEFAULT_IS_TUTORIAL_SHOWN);
    }

    public boolean isIntroShown() {
        return getValue(KEY_IS_INTRO_SHOWN, DEFAULT_IS_INTRO_SHOWN);
    }

    public void setTutorialShown(final boolean value) {
        putValue(KEY_IS_TUTORIAL_SHOWN, value);
    }

    public void setIntroShown(final boolean value) {
        putValue(KEY_IS_INTRO_SHOWN, value);
    }

    public boolean getSendReports() {
        return getValue(KEY_SEND_REPORTS, DEFAULT_SEND_REPORTS);
    }

    public void setSendReports(final boolean value) {
        putValue(KEY_SEND_REPORTS, value);
    }

    public String getLastErrorString() {
        // Returns null when no error has been recorded or it was cleared.
        return getValue(KEY_LAST_ERROR_STRING, DEFAULT_LAST_ERROR_STRING);
    }

    public void setLastErrorString(final String lastError) {
        // Uses commit so the string reaches disk before returning, unlike the apply-based setters.
        commitValue(KEY_LAST_ERROR_STRING, lastError);
    }

    public void clearLastErrorString() {
        // Stores the null default, so getLastErrorString then returns null.
        setLastErrorString(DEFAULT_LAST_ERROR_STRING);
    }
}
