/*
 * Describes a date relative to now: a localized "just now" string within one minute, otherwise a
 * count of whole days ago.
 */
package com.cymelia.docushare.android.function.time;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;

import java.util.Date;

public class RelativeDateFormatFunction implements DateFormatFunction {

	private final static long JUST_NOW_FRAME = 1 * 60 * 1000;

	private final Context context;

	public RelativeDateFormatFunction(Context context) {
		// A null context fails here with an exception instead of failing later in apply.
		this.context = Preconditions.checkNotNull(context).getApplicationContext();
	}

	@Override
	public String apply(Date date) {
		long timeMillis = date.getTime();
		long nowMillis = System.currentTimeMillis();
		// Clamping the time to now gives a difference of zero, so future dates always land in the
		// just-now branch.
		timeMillis = timeMillis > nowMillis ? nowMillis : timeMillis; // times in
																		// the future
																		// are treated
																		// as now
		long time = nowMillis - timeMillis;
		if (Math.abs(time) < JUST_NOW_FRAME) {
			return context.getString(R.string.relative_date_just_now);
		} else {
			// Truncated days plus one: 30 hours gives 30 / 24 = 1, then 1 + 1, so "2 days ago";
			// anything from one minute up to 24 hours gives "1 days ago".
			return time / (1000 * 60 * 60 * 24) + 1 + " days ago";
		}
	}

}
