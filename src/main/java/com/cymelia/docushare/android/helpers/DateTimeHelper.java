/*
 * Formats a calendar's instant as date, time, or both, following the device's locale and its
 * 12/24-hour setting.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.GregorianCalendar;

public class DateTimeHelper {
	
	public static String formatDate(Context c, GregorianCalendar cal) {
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(c);
		return dateFormat.format(cal.getTime());
	}
	
	public static String formatTime(Context c, GregorianCalendar cal) {
		java.text.DateFormat dateFormat = DateFormat.getTimeFormat(c);
		return dateFormat.format(cal.getTime());
	}
	
	public static String formatDateTime(Context c, GregorianCalendar cal) {
		// Joins the two separately formatted parts with a single space, date first.
		return formatDate(c, cal) + " " + formatTime(c, cal);
	}
}
