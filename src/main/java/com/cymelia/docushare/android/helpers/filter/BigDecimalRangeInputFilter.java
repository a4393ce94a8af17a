/*
 * Range filter for decimal text; each candidate is parsed with the BigDecimal string constructor,
 * so malformed text is rejected.
 */
package com.cymelia.docushare.android.helpers.filter;

import java.math.BigDecimal;

public class BigDecimalRangeInputFilter extends BaseNumberRangeInputFilter<BigDecimal> {

	public BigDecimalRangeInputFilter(BigDecimal min, BigDecimal max) {
		super(min, max);
	}

	@Override
	protected BigDecimal parseNumber(String number) throws NumberFormatException {
		return new BigDecimal(number);
	}
}
