/*
 * Holds the settings for a JDBC connection pool: the maximum connection count, a statement used to
 * test that a connection is alive, and an auto-commit flag that the two-argument constructor sets
 * to false.
 */
package com.bradera.db.jdbc;

import com.bradera.framework.db.DbPoolConfig;

public class JdbcDbPoolConfig implements DbPoolConfig {

	public static final long IDLE_RECONNECT_TIMEOUT = 3600000L;
	
	private int maxConnections;
	private String aliveStmt;
	/**
	 * Both constructors set this explicitly, so the initializer only matters to code that reads it
	 * before construction finishes.
	 */
	private boolean autoCommit = false;
	
	
	public JdbcDbPoolConfig(int maxConnections, String aliveStmt) {
		this(maxConnections, aliveStmt, false);
	}

	
	public JdbcDbPoolConfig(int maxConnections, String aliveStmt, boolean autoCommit) {
		super();
		setMaxConnections(maxConnections);
		setAliveStmt(aliveStmt);
		setAutoCommit(autoCommit);
	}


	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public String getAliveStmt() {
		return aliveStmt;
	}

	public void setAliveStmt(String aliveStmt) {
		this.aliveStmt = aliveStmt;
	}


	public boolean isAutoCommit() {
		return autoCommit;
	}


	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	
}
