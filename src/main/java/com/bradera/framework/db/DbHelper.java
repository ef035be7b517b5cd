/*
 * Database work behind DatabaseHelper's static calls: opening a pool, running queries and updates
 * on a pool or a connection, reading a table's layout, and giving the text for a SqlFunc.
 */
package com.bradera.framework.db;

import java.util.ArrayList;

/** database engine helper, the calls DatabaseHelper hands on. */
public interface DbHelper {
	String getSqlFunc(DatabaseHelper.SqlFunc fcn);

	DbConnectionPool openPool(DbConfig dbConfig, DbPoolConfig dbPoolConfig) throws DbException;

	ArrayList sqlExecuteQuery(DbConnectionPool pool, String sql, int errorMode) throws DbException;

	ArrayList sqlExecuteQuery(DbConnectionPool pool, String sql, int errorMode, Object[] params) throws DbException;

	int sqlExecuteUpdate(DbConnectionPool pool, String sql, int errorMode) throws DbException;

	int sqlExecuteUpdate(DbConnection conn, String sql, int errorMode, Object[] params) throws DbException;

	DbTableSpec getTableSpec(DbConnectionPool pool, String tableName, int errorMode) throws DbException;
}
