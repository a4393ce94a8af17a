/*
 * Range filter for whole numbers; each candidate is parsed with the BigInteger string constructor,
 * so decimals and other non-digits are rejected.
 */
package com.cymelia.docushare.android.helpers.filter;

import java.math.BigInteger;

public class BigIntegerRangeInputFilter extends BaseNumberRangeInputFilter<BigInteger> {

	public BigIntegerRangeInputFilter(BigInteger min, BigInteger max) {
		super(min, max);
	}

	@Override
	protected BigInteger parseNumber(String string) throws NumberFormatException {
		return new BigInteger(string);
	}
}
