/*
 * A Date converted to and from text by SimpleDateFormat, with a day pattern as default.
 */
package com.bradera.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** a day. */
public class Tdate extends Date {
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd";

	public Tdate(long millis) {
		super(millis);
	}

	/** parse value by format, null format meaning yyyy-MM-dd. */
	public static Tdate valueOf(String value, String format) throws ParseException {
		// A fresh formatter per call, using the default time zone; day-only text parses to that
		// day's midnight there.
		return new Tdate(new SimpleDateFormat(format != null ? format : DEFAULT_FORMAT).parse(value).getTime());
	}

	public String toString(String format) {
		return new SimpleDateFormat(format != null ? format : DEFAULT_FORMAT).format(this);
	}
}
