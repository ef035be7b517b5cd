/*
 * Static entry points that fetch the DbHelper from Helper.Factory on every call and pass the
 * arguments straight through, so a factory swapped by Helper.setFactory takes effect on the next
 * call. Helper.Factory must be set first, or the call fails with a NullPointerException;
 * isOracleDriver alone needs no factory.
 */
package com.bradera.framework.db;

import com.bradera.framework.helper.Helper;

import java.util.ArrayList;

/** static access to the factory's database helper. */
public class DatabaseHelper {
	/**
	 * Keys passed to DbHelper.getSqlFunc.
	 */
	public enum SqlFunc { NOW, IFNULL }

	/**
	 * Case-insensitive substring test on the name; null gives false rather than an exception.
	 */
	public static boolean isOracleDriver(String driverName) {
		return driverName != null && driverName.toLowerCase().indexOf("oracle") >= 0;
	}

	public static DbConnectionPool openPool(DbConfig dbConfig, DbPoolConfig dbPoolConfig) throws DbException {
		return Helper.Factory.getDbHelper().openPool(dbConfig, dbPoolConfig);
	}

	public static ArrayList sqlExecuteQuery(DbConnectionPool pool, String sql, int errorMode) throws DbException {
		return Helper.Factory.getDbHelper().sqlExecuteQuery(pool, sql, errorMode);
	}

	public static ArrayList sqlExecuteQuery(DbConnectionPool pool, String sql, int errorMode, Object[] params) throws DbException {
		return Helper.Factory.getDbHelper().sqlExecuteQuery(pool, sql, errorMode, params);
	}

	public static int sqlExecuteUpdate(DbConnectionPool pool, String sql, int errorMode) throws DbException {
		return Helper.Factory.getDbHelper().sqlExecuteUpdate(pool, sql, errorMode);
	}

	public static int sqlExecuteUpdate(DbConnection conn, String sql, int errorMode, Object[] params) throws DbException {
		return Helper.Factory.getDbHelper().sqlExecuteUpdate(conn, sql, errorMode, params);
	}

	public static DbTableSpec getTableSpec(DbConnectionPool pool, String tableName, int errorMode) throws DbException {
		return Helper.Factory.getDbHelper().getTableSpec(pool, tableName, errorMode);
	}
}
