/*
 * Lists the supported field types, tying each to its Java value class and an SQL column type
 * template, and converts values to and from strings. toString and parse switch on the constant and
 * pass the format on to Tdate, Tdatetime or Tdecimal. For strings, the <U> format turns the text
 * to uppercase.
 */
package com.bradera.util;

import com.bradera.framework.util.Tdate;
import com.bradera.framework.util.Tdatetime;
import com.bradera.framework.util.Tdecimal;

import java.text.ParseException;

public enum FieldDataType {
	STRING(String.class, null, "VARCHAR([LEN])"), DATE(Tdate.class, null, "DATETIME"), DATETIME(Tdatetime.class, null, "DATETIME"), DECIMAL(Tdecimal.class, null, "NUMERIC([LEN],[DEC])"), INTEGER(Integer.class, null, "INTEGER");

	/**
	 * Format marker that makes STRING values uppercase in both toString and parse.
	 */
	public static final String UPPERCASE = "<U>";

	private Class<?> classType;
	private Object defaultValue;
	private String columnType;

	private FieldDataType(Class<?> classType, Object defaultValue, String columnType) {
		this.classType = classType;
		this.defaultValue = null;
		this.columnType = columnType;
	}

	public final Class<?> getClassType() {
		return this.classType;
	}

	/**
	 * Fills the template, e.g. DECIMAL with 10 and 2 gives NUMERIC(10,2) and STRING with 50 gives
	 * VARCHAR(50). Templates without placeholders ignore both numbers.
	 */
	public final String getDbColmType(int len, int dec) {
		return columnType.replace("[LEN]", String.valueOf(len)).replace("[DEC]", String.valueOf(dec));
	}

	/**
	 * A null value gives an empty string. A non-null value must be of the constant's class, or the
	 * cast throws ClassCastException.
	 */
	public final String toString(Object fieldValue, String readFormat) {
		if (fieldValue == null) {
			return "";
		}

		switch (this) {
			case STRING :
				if (readFormat != null && readFormat.equals(FieldDataType.UPPERCASE)) {
					return ((String) fieldValue).toUpperCase();
				} else {
					return (String) fieldValue;
				}
			case DATE :
				return ((Tdate) fieldValue).toString(readFormat);
			case DATETIME :
				return ((Tdatetime) fieldValue).toString(readFormat);
			case DECIMAL :
				return ((Tdecimal) fieldValue).toString(readFormat);
			case INTEGER :
				return ((Integer) fieldValue).toString();
		}
		return null;
	}

	/**
	 * Null or empty text, and a ParseException from the date types, yield the defaultValue field.
	 * A NumberFormatException from INTEGER is not caught here and reaches the caller.
	 */
	public final Object parse(String fieldValueStr, String format) {
		if (fieldValueStr != null && !fieldValueStr.isEmpty()) {
			try {
				switch (this) {
					case STRING :
						if (format != null && format.equals(FieldDataType.UPPERCASE)) {
							return fieldValueStr.toUpperCase();
						} else {
							return fieldValueStr;
						}
					case DATE :
						return Tdate.valueOf(fieldValueStr, format);
					case DATETIME :
						return Tdatetime.valueOf(fieldValueStr, format);
					case DECIMAL :
						return Tdecimal.valueOf(fieldValueStr);
					case INTEGER :
						return Integer.valueOf(fieldValueStr);
				}
			} catch (ParseException e) {
			}
		}
		return defaultValue;
	}
}
