/*
 * Holds the description of one table column as plain mutable fields, each with a getter and a
 * setter and no checks; DbTableSpec keeps these under upper-cased column names.
 */
package com.bradera.framework.db;

public class DbColumnSpec {
	private String tableCat;
	private String tableSchem;
	private String tableName;
	private String columnName;
	/**
	 * Type as a number, beside the typeName text; like every int field here it reads 0 until set,
	 * so 0 can't tell unset from a real value.
	 */
	private int dataType;
	private String typeName;
	/**
	 * Size and digit counts are plain ints with no range check; negative values are stored as
	 * given.
	 */
	private int columnSize;
	private int decimalDigits;
	private int numPrecRadix;
	private String remarks;
	private String columnDef;
	private int charOctetLength;
	/**
	 * Position as int here, while the index and key specs use short.
	 */
	private int ordinalPosition;
	/**
	 * Held as text rather than boolean, so checking it means comparing strings; null until set.
	 */
	private String nullable;
	/**
	 * Also text, not boolean; null until set.
	 */
	private String autoIncrement;

	public String getTableCat() {
		return tableCat;
	}

	public void setTableCat(String tableCat) {
		this.tableCat = tableCat;
	}

	public String getTableSchem() {
		return tableSchem;
	}

	public void setTableSchem(String tableSchem) {
		this.tableSchem = tableSchem;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public int getNumPrecRadix() {
		return numPrecRadix;
	}

	public void setNumPrecRadix(int numPrecRadix) {
		this.numPrecRadix = numPrecRadix;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getColumnDef() {
		return columnDef;
	}

	public void setColumnDef(String columnDef) {
		this.columnDef = columnDef;
	}

	public int getCharOctetLength() {
		return charOctetLength;
	}

	public void setCharOctetLength(int charOctetLength) {
		this.charOctetLength = charOctetLength;
	}

	public int getOrdinalPosition() {
		return ordinalPosition;
	}

	public void setOrdinalPosition(int ordinalPosition) {
		this.ordinalPosition = ordinalPosition;
	}

	public String getNullable() {
		return nullable;
	}

	public void setNullable(String nullable) {
		this.nullable = nullable;
	}

	public String getAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(String autoIncrement) {
		this.autoIncrement = autoIncrement;
	}
}
