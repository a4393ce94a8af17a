/*
 * Chooses between relative and canonical date text according to the user's preference, holding one
 * instance of each formatter.
 */
package com.cymelia.docushare.android.function.time;

import android.content.Context;

import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import java.util.Date;

public class SettingsAwareDateFormatFunction implements DateFormatFunction {

	private final DateFormatFunction canonical = new CanonicalDateFormatFunction();
	private final DateFormatFunction relative;
	private final ApplicationPreferences prefs;

	public SettingsAwareDateFormatFunction(Context context) {
		relative = new RelativeDateFormatFunction(context);
		prefs = new ApplicationPreferences(context);
	}

	@Override
	public String apply(Date date) {
		// The preference is read on every call, so a settings change takes effect on the next
		// formatted date without rebuilding this object.
		return (prefs.getUseRelativeDates() ? relative : canonical).apply(date);
	}

}
