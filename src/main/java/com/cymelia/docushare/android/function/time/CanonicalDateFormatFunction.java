/*
 * Formats a date as a two-digit day, an abbreviated month name in the default locale and a
 * four-digit year, separated by spaces.
 */
package com.cymelia.docushare.android.function.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CanonicalDateFormatFunction implements DateFormatFunction {

	private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	@Override
	public String apply(Date date) {
		return dateFormat.format(date);
	}

}
