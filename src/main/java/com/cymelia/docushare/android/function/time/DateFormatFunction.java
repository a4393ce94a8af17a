package com.cymelia.docushare.android.function.time;

import com.google.common.base.Function;

import java.util.Date;

/**
 * Formats a date for display.
 */
public interface DateFormatFunction extends Function<Date, String> {
}
