/*
 * Checked database failure, built with any mix of message and cause, or neither.
 */
package com.bradera.framework.db;

public class DbException extends Exception {
	public DbException() {
		super();
	}
	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
	public DbException(String message) {
		super(message);
	}
	public DbException(Throwable cause) {
		super(cause);
	}
}
