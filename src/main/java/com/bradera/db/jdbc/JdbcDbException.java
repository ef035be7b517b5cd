/*
 * A JDBC-specific DbException whose constructors all pass their arguments straight to DbException.
 */
package com.bradera.db.jdbc;

import com.bradera.framework.db.DbException;

public class JdbcDbException extends DbException{
	public JdbcDbException() {
		super();
	}
	public JdbcDbException(String message, Throwable cause) {
		super(message, cause);
	}
	public JdbcDbException(String message) {
		super(message);
	}
	public JdbcDbException(Throwable cause) {
		super(cause);
	}	
}
