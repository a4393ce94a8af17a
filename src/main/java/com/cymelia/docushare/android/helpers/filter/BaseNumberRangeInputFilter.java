package com.cymelia.docushare.android.helpers.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * TODO getting the whole text for each character is NOT the most efficient way to implement the filter
 *      but it must be right
 */
public abstract class BaseNumberRangeInputFilter <T extends Number & Comparable<T>> implements InputFilter {

	private final T min;
	private final T max;

	/**
	 * A null bound leaves that side open. Both bounds are inclusive.
	 */
	public BaseNumberRangeInputFilter(T min, T max) {
		if (min != null && max != null && min.compareTo(max) > 0) {
			throw new IllegalArgumentException("min can not be greater than max");
		}
		
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Build the full text as it would read after the edit. For example, dest "12" with
		// dstart=dend=2 and source "3" gives "123".
		StringBuilder sb = new StringBuilder();

		sb.append(dest.subSequence(0, dstart));
		sb.append(source.subSequence(start, end));
		sb.append(dest.subSequence(dend, dest.length()));

		try {
			// Returning null accepts the edit. Empty text and a lone "-" are accepted as partial
			// input, as is a value that more digits could still bring into range; other unparsable
			// text is rejected.
			String text = sb.toString();
			if (text.isEmpty() || text.equals("-")) {
				return null;
			}
			T value = parseNumber(text);
			if (isInRange(value) || (text.startsWith("-")
					? (min == null || min.compareTo(value) <= 0)
					: (max == null || max.compareTo(value) >= 0))) {
				return null;
			}
		} catch (NumberFormatException nfe) {
			// not a number, the change is rejected below
		}

		return "";
	}

	private boolean isInRange(T value) {
		if(min == null && max == null) {
			return true;
		}
		
		if(min != null && max == null) {
			return min.compareTo(value) <= 0;
		}
		
		if(min == null && max != null) {
			return max.compareTo(value) >= 0;
		}
		
		return min.compareTo(value) <= 0 && max.compareTo(value) >= 0;
	}
	
	/**
	 * Must throw NumberFormatException for text that is not a number; any other exception is not
	 * caught.
	 */
	protected abstract T parseNumber(String string) throws NumberFormatException;
}
