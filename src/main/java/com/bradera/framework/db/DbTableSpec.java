/*
 * Gathers a table's layout: columns by name, and key columns and indexes as lists in the order
 * added.
 */
package com.bradera.framework.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** a table's columns, primary key and indexes; names are held upper case. */
public class DbTableSpec {
	private String tableName;
	/**
	 * Insertion-ordered; adding "id" after "ID" replaces that column's spec but keeps its place.
	 */
	private Map<String, DbColumnSpec> columns = new LinkedHashMap<String, DbColumnSpec>();
	private List<DbPrimaryKeySpec> primaryKeys = new ArrayList<DbPrimaryKeySpec>();
	private List<DbIndexSpec> indexes = new ArrayList<DbIndexSpec>();

	public DbTableSpec(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void addColumn(String name, DbColumnSpec column) {
		columns.put(name.toUpperCase(), column);
	}

	public DbColumnSpec getColumn(String name) {
		// A null name gives null; "Id" finds a column added as "ID".
		return name == null ? null : columns.get(name.toUpperCase());
	}

	public void addPrimaryKey(DbPrimaryKeySpec primaryKey) {
		primaryKeys.add(primaryKey);
	}

	public void addIndex(DbIndexSpec index) {
		indexes.add(index);
	}
}
