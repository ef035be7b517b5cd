/*
 * Supplies the patterns Genson writes Tdate and Tdatetime values with: yyyy-MM-dd and yyyy-MM-dd
 * HH:mm:ss in the default time zone.
 */
package com.bradera.genson;

import com.bradera.json.JsonOutputFormat;

import java.text.SimpleDateFormat;

/**
 * For WeChat backend system.
 */
public class WechatJsonOutputFormat implements JsonOutputFormat {
	/** date, date-time format definition. */
	private SimpleDateFormat dateFormat = null;
	private SimpleDateFormat dateTimeFormat = null;

	/**
	 * The formats are created once per instance and returned as they are, without copying.
	 */
	public WechatJsonOutputFormat() {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public SimpleDateFormat getTdateFormat() {
		return dateFormat;
	}

	public SimpleDateFormat getTdatetimeFormat() {
		return dateTimeFormat;
	}
}
