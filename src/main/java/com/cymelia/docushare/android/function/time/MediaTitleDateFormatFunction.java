/*
 * Formats a date as year-month-day and 24-hour time joined by an underscore, using only digits,
 * hyphens and underscores so it fits in a file name.
 */
package com.cymelia.docushare.android.function.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaTitleDateFormatFunction implements DateFormatFunction {

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	@Override
	public String apply(Date date) {
		return dateFormat.format(date);
	}

}
