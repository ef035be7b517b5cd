package com.bradera.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** a moment, to the second. */
public class Tdatetime extends Date {
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public Tdatetime(long millis) {
		super(millis);
	}

	/** parse value by format, null format meaning yyyy-MM-dd HH:mm:ss. */
	public static Tdatetime valueOf(String value, String format) throws ParseException {
		return new Tdatetime(new SimpleDateFormat(format != null ? format : DEFAULT_FORMAT).parse(value).getTime());
	}

	public String toString(String format) {
		return new SimpleDateFormat(format != null ? format : DEFAULT_FORMAT).format(this);
	}
}
