/*
 * Opens a private SharedPreferences file named from a class and an optional postfix, and gives
 * subclasses small helpers to read and write boolean and string values.
 */
package com.cymelia.docushare.android.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

public class BaseSharedPreferences {    
    protected final SharedPreferences preferences;
    
    public BaseSharedPreferences(Context context, String prefsName) {
        preferences = Preconditions.checkNotNull(context).getSharedPreferences(Preconditions.checkNotNull(prefsName), Context.MODE_PRIVATE);
    }
    
    public BaseSharedPreferences(Context context, Class<?> prefsClass) {
        // The file name is the class's simple name, so ApplicationPreferences yields
        // "ApplicationPreferences".
        this(context, Preconditions.checkNotNull(prefsClass).getSimpleName());
    }
    
    public BaseSharedPreferences(Context context, Class<?> prefsClass, String postfix) {
        // A postfix adds a dash, so DownloadDao with "cancelled" yields "DownloadDao-cancelled", a
        // separate file.
        this(context, Preconditions.checkNotNull(prefsClass).getSimpleName() + "-" + Preconditions.checkNotNull(postfix));
    }
    
    protected SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    protected void putValue(final String key, final boolean value) {
        // apply updates memory at once and writes to disk in the background, while commitValue
        // blocks until the value is written.
        edit().putBoolean(key, value).apply();
    }

    protected void putValue(final String key, final String value) {
        edit().putString(key, value).apply();
    }
    
    protected void commitValue(final String key, final String value) {
        edit().putString(key, value).commit();
    }
    
    protected boolean getValue(final String key, final boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
    
    protected String getValue(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
    
}
