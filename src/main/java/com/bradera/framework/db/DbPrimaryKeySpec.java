/*
 * Holds one column of a table's primary key as plain mutable fields; a key over several columns
 * takes one object per column, and DbTableSpec keeps them in the order added.
 */
package com.bradera.framework.db;

public class DbPrimaryKeySpec {
	private String tableCat;
	private String tableSchem;
	private String tableName;
	private String columnName;
	/**
	 * short, so an int must be cast down; 0 until set.
	 */
	private short keySeq;
	private String pkName;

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

	public short getKeySeq() {
		return keySeq;
	}

	public void setKeySeq(short keySeq) {
		this.keySeq = keySeq;
	}

	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}
}
