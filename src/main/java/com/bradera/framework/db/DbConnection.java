/*
 * A connection with commit, rollback, close and an auto-commit switch.
 */
package com.bradera.framework.db;

public interface DbConnection {
	void commit() throws DbException;

	void rollback() throws DbException;

	void close() throws DbException;

	void setAutoCommit(boolean autoCommit);
}
