/*
 * Holds one process-wide Genson instance with converters for the framework's Tdate, Tdatetime and
 * Tdecimal types, and exposes static toJson and fromJson over it. Reading accepts either a local
 * pattern or an ISO UTC pattern, chosen by whether the text contains 'T'. Writing uses the
 * patterns of the current JsonOutputFormat, which setJsonOutputFormat can swap at run time and
 * which each serialize call reads afresh.
 */
package com.bradera.genson;

import com.owlike.genson.Context;
import com.owlike.genson.Converter;
import com.owlike.genson.convert.DefaultConverters;
import com.owlike.genson.stream.ObjectReader;
import com.owlike.genson.stream.ObjectWriter;
import com.bradera.framework.util.Tdate;
import com.bradera.framework.util.Tdatetime;
import com.bradera.framework.util.Tdecimal;
import com.bradera.json.JsonOutputFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * extend genson for json serialization and deserialization.
 */
public class Genson {
	/** the underlying genson object. */
	private static com.owlike.genson.Genson genson = null;

	// implement date/time serialization and deserialization; SimpleDateFormat is not thread-safe, so each use takes a clone
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat dateTimeFormat = null;
	private static SimpleDateFormat isoDateTimeFormat = null;
	
	public static class TdateConverter implements Converter<Tdate> {
		public Tdate deserialize(ObjectReader reader, Context ctx) throws Exception {
			String valueStr = DefaultConverters.StringConverter.instance.deserialize(reader, ctx);
			
			Date date = null;
			// Text containing 'T' is read as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC; any other text
			// is read as yyyy-MM-dd in the JVM's default time zone.
			if (valueStr.indexOf("T") >= 0)
				date = ((SimpleDateFormat) isoDateTimeFormat.clone()).parse(valueStr);
			else date = ((SimpleDateFormat) dateFormat.clone()).parse(valueStr);
			return date==null ? null : new Tdate(date.getTime());
		}

		public void serialize(Tdate value, ObjectWriter writer, Context ctx) throws Exception {
			// Looks up a cached converter under the current output pattern; on a miss it builds a
			// new DateConverter from a clone of that format, where false selects formatted text
			// over a millisecond number.
			DefaultConverters.DateConverter converter = dateConverters.get(jsonOutputFormat.getTdateFormat().toPattern());
			if (converter == null)
				converter = new DefaultConverters.DateConverter((SimpleDateFormat) jsonOutputFormat.getTdateFormat().clone(), false);
			converter.serialize(value, writer, ctx);
		}
	}
	
	public static class TdatetimeConverter implements Converter<Tdatetime> {
		public Tdatetime deserialize(ObjectReader reader, Context ctx) throws Exception {
			String valueStr = DefaultConverters.StringConverter.instance.deserialize(reader, ctx);
			
			Date date = null;
			// Same choice as for Tdate, but the non-ISO fallback expects a time too, as yyyy-MM-dd
			// HH:mm:ss.
			if (valueStr.indexOf("T") >= 0)
				date = ((SimpleDateFormat) isoDateTimeFormat.clone()).parse(valueStr);
			else date = ((SimpleDateFormat) dateTimeFormat.clone()).parse(valueStr);
			return date==null ? null : new Tdatetime(date.getTime());
		}

		public void serialize(Tdatetime value, ObjectWriter writer, Context ctx) throws Exception {
			DefaultConverters.DateConverter converter = dateConverters.get(jsonOutputFormat.getTdatetimeFormat().toPattern());
			if (converter == null)
				converter = new DefaultConverters.DateConverter((SimpleDateFormat) jsonOutputFormat.getTdatetimeFormat().clone(), false);
			converter.serialize(value, writer, ctx);
		}
	}

	public static class TdecimalConverter implements Converter<Tdecimal> {
		public Tdecimal deserialize(ObjectReader reader, Context ctx) throws Exception {
			return Tdecimal.valueOf(reader.valueAsString());
		}

		public void serialize(Tdecimal value, ObjectWriter writer, Context ctx) throws Exception {
			// Written as a JSON number taken from the double value, not as a string.
			writer.writeValue(value.doubleValue());
		}
	}
	
	/** customized json output format. */
	private static JsonOutputFormat jsonOutputFormat = new JsJsonOutputFormat();

	/** date converters looked up by date pattern. */
	private static Map<String, DefaultConverters.DateConverter> dateConverters = new HashMap<>();

	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// Only the ISO pattern is pinned to UTC, to match its literal 'Z'; the other two use the
		// default time zone.
		isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Registering the three converters makes Genson use them wherever these types appear as
		// values or fields.
		genson = new com.owlike.genson.Genson.Builder().
			withConverters(new TdateConverter(), new TdatetimeConverter(), new TdecimalConverter()).
			create();
	}

	/** set JSON output format. */
	public static void setJsonOutputFormat(JsonOutputFormat jsonOutputFormat) {
		// A null argument is ignored, so the output format is never null.
		if (jsonOutputFormat != null) {
			Genson.jsonOutputFormat = jsonOutputFormat;
		}
	}
	
	/** get JSON output format. */
	public static JsonOutputFormat getJsonOutputFormat() {
		return jsonOutputFormat;
	}

	/** get genson object. */
	public static com.owlike.genson.Genson get() {
		return genson;
	}
	
	/** serialize a object into JSON String. */
	public static String toJson(Object obj) {
		return genson.serialize(obj);
	}
	
	/** deserialize a object from JSON String. */
	public static <T> T fromJson(String jsonStr, Class<T> cls) {
		return genson.deserialize(jsonStr, cls);
	}
}
