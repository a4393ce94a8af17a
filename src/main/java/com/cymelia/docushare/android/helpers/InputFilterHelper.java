package com.cymelia.docushare.android.helpers;

import android.text.InputFilter;
import android.widget.EditText;

import com.cymelia.docushare.android.helpers.filter.BigDecimalRangeInputFilter;
import com.cymelia.docushare.android.helpers.filter.BigIntegerRangeInputFilter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Adds input filters to an {@link EditText}, keeping the ones it already has.
 */
public class InputFilterHelper {

	/**
	 * Static helpers only.
	 */
	private InputFilterHelper() {
	}

	public static void addFilter(EditText editText, InputFilter filter) {
		InputFilter[] filters = editText.getFilters();
		InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
		newFilters[filters.length] = filter;
		editText.setFilters(newFilters);
	}

	/**
	 * A null bound leaves that side open.
	 */
	public static void setMinMaxValue(EditText editText, BigInteger min, BigInteger max) {
		addFilter(editText, new BigIntegerRangeInputFilter(min, max));
	}

	/**
	 * A null bound leaves that side open.
	 */
	public static void setMinMaxValue(EditText editText, BigDecimal min, BigDecimal max) {
		addFilter(editText, new BigDecimalRangeInputFilter(min, max));
	}

	/**
	 * A null length sets no limit. A length beyond int is capped to it.
	 */
	public static void setMaxTextLengh(EditText editText, BigInteger maxLength) {
		if (maxLength != null) {
			int length = maxLength.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
			addFilter(editText, new InputFilter.LengthFilter(length));
		}
	}
}
