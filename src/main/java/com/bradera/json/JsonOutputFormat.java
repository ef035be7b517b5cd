package com.bradera.json;

import java.text.SimpleDateFormat;

/** the date formats a JSON output uses. */
public interface JsonOutputFormat {
	SimpleDateFormat getTdateFormat();

	SimpleDateFormat getTdatetimeFormat();
}
