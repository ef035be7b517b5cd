/*
 * Holds one field's settings in public mutable fields: its FieldDataType, length, decimal count,
 * and display and edit format strings, all set by the constructor.
 */
package com.bradera.util;

public class FieldPropertyBean {
    public FieldDataType fieldDataType;
    public int len;
    public int dec;
    public String displayFormat;
    public String editFormat;

    public FieldPropertyBean(FieldDataType fieldDataType, int len, int dec, String displayFormat, String editFormat) {
        this.fieldDataType = fieldDataType;
        this.len = len;
        this.dec = dec;
        this.displayFormat = displayFormat;
        this.editFormat = editFormat;
    }
}
