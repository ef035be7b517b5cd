/*
 * Lends connections out, which a caller returns through releaseConnection.
 */
package com.bradera.framework.db;

public interface DbConnectionPool {
	DbConnection reserveConnection() throws DbException;

	void releaseConnection(DbConnection conn);
}
