package com.bradera.framework.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/** a decimal number. */
public class Tdecimal extends BigDecimal {
	public Tdecimal(String value) {
		super(value);
	}

	public static Tdecimal valueOf(String value) {
		return new Tdecimal(value);
	}

	/** format by a DecimalFormat pattern, null giving the plain number. */
	public String toString(String format) {
		return format != null ? new DecimalFormat(format).format(this) : toPlainString();
	}
}
