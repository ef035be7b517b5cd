/*
 * Supplies JSON output's date formats, one formatter serving both dates and date-times.
 */
package com.bradera.genson;

import com.bradera.json.JsonOutputFormat;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * For JavaScript clients: ISO 8601 in UTC.
 */
public class JsJsonOutputFormat implements JsonOutputFormat {
	/** date, date-time format definition. */
	private SimpleDateFormat dateFormat = null;
	private SimpleDateFormat dateTimeFormat = null;

	public JsJsonOutputFormat() {
		// The quoted 'Z' is literal text, correct only because the zone is set to UTC next.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Both getters return this one object, so a change through either shows in both.
		dateTimeFormat = dateFormat;
	}

	public SimpleDateFormat getTdateFormat() {
		return dateFormat;
	}

	public SimpleDateFormat getTdatetimeFormat() {
		return dateTimeFormat;
	}
}
