/*
 * Holds one index entry of a table as plain mutable fields with a getter and setter each and no
 * checks. It has a single column name and position, so an index over several columns takes several
 * objects, which DbTableSpec keeps in the order added.
 */
package com.bradera.framework.db;

public class DbIndexSpec {
	private String tableCat;
	private String tableSchem;
	private String tableName;
	/**
	 * False until set, so an unset value can't be told from a set false.
	 */
	private boolean nonUnique;
	private String indexQualifier;
	private String indexName;
	/**
	 * short, as is ordinalPosition, so int values must be cast down; above 32767 they wrap, 40000
	 * becoming -25536.
	 */
	private short type;
	private short ordinalPosition;
	private String columnName;
	private String ascOrDesc;
	/**
	 * int counts with no range check, 0 until set.
	 */
	private int cardinality;
	private int pages;
	/**
	 * Free text, null until set.
	 */
	private String filterCondition;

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

	public boolean isNonUnique() {
		return nonUnique;
	}

	public void setNonUnique(boolean nonUnique) {
		this.nonUnique = nonUnique;
	}

	public String getIndexQualifier() {
		return indexQualifier;
	}

	public void setIndexQualifier(String indexQualifier) {
		this.indexQualifier = indexQualifier;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public short getOrdinalPosition() {
		return ordinalPosition;
	}

	public void setOrdinalPosition(short ordinalPosition) {
		this.ordinalPosition = ordinalPosition;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getAscOrDesc() {
		return ascOrDesc;
	}

	public void setAscOrDesc(String ascOrDesc) {
		this.ascOrDesc = ascOrDesc;
	}

	public int getCardinality() {
		return cardinality;
	}

	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public String getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}
}
