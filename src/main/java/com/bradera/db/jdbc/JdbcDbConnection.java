/*
 * Wraps a java.sql.Connection as a DbConnection and converts failures from commit, rollback and
 * close into JdbcDbException. It also carries two flags, lastException and needChecked, which the
 * pool's checkConnection reads and resets to decide when to validate a connection.
 */
package com.bradera.db.jdbc;

import com.bradera.framework.db.DbConnection;
import com.bradera.framework.db.DbException;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcDbConnection implements DbConnection{
	/**
	 * Stays null until setConn is called; every operation below dereferences it.
	 */
	private java.sql.Connection conn = null;
	/**
	 * When non-null, the pool marks every idle connection for checking and then clears this value.
	 */
	private Exception lastException = null;
	/**
	 * When true, the pool probes the connection with isValid before handing it out.
	 */
	private boolean needChecked = false;
	public Exception getLastException() {
		return lastException;
	}
	public void setLastException(Exception lastException) {
		this.lastException = lastException;
	}
	public Connection getConn() {
		return conn;
	}
	public void setConn(Connection conn) {
		this.conn = conn;
	}
	public void commit() throws DbException {
		try{
			// In auto-commit mode each statement is already committed, so the call is skipped. If
			// reading the mode fails, isAutoCommit returns false and the commit is still
			// attempted.
			if(!isAutoCommit()){
				conn.commit();
			}
		}catch(Exception e){
			throw new JdbcDbException(e);
		}
	}
	public void rollback() throws DbException {
		try{
			if(!isAutoCommit()){
				conn.rollback();
			}
		}catch(Exception e){
			throw new JdbcDbException(e);
		}
	}
	public void close() throws DbException {
		try{
			conn.close();
		}catch(Exception e){
			throw new JdbcDbException(e);
		}
	}
	public boolean isAutoCommit(){
		try{
			return conn.getAutoCommit();
		}catch(SQLException e){
			// A failure to read the mode is reported as manual commit.
			return false;
		}
	}
	public void setAutoCommit(boolean autoCommit){
		try{
			// Failures are swallowed, so the mode may silently stay unchanged.
			conn.setAutoCommit(autoCommit);
		}catch(SQLException e){
			//do nothing
		}
	}
	public boolean isNeedChecked() {
		return needChecked;
	}
	public void setNeedChecked(boolean needChecked) {
		this.needChecked = needChecked;
	}	
}
