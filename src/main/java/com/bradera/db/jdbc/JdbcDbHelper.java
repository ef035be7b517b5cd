/*
 * Implements the framework's database helper over plain JDBC: it opens connections and pools, runs
 * parameterised queries and updates, and reads table metadata (columns, primary keys, indexes)
 * into a DbTableSpec that is cached by upper-cased table name. Each pool-taking overload reserves
 * a connection, delegates to the matching connection-taking overload and releases the connection
 * in a finally block, and the update overloads also commit or roll back. The connection-taking
 * query and update overloads all funnel into one method each, which binds parameters, converts
 * dates and applies the errorMode bits: bit 1 throws JdbcDbException, bit 2 throws
 * RuntimeException, otherwise the stack trace is printed and null or the current count is
 * returned.
 */
package com.bradera.db.jdbc;

import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbColumnSpec;
import com.bradera.framework.db.DbConfig;
import com.bradera.framework.db.DbConnection;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbException;
import com.bradera.framework.db.DbHelper;
import com.bradera.framework.db.DbIndexSpec;
import com.bradera.framework.db.DbPoolConfig;
import com.bradera.framework.db.DbPrimaryKeySpec;
import com.bradera.framework.db.DbTableSpec;
import com.bradera.framework.helper.Helper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcDbHelper implements DbHelper {

	/**
	 * Keyed by the trimmed, upper-cased table name, so "orders " and "ORDERS" share one entry; the
	 * concurrent map lets several threads read and fill it without extra locking.
	 */
	private Map<String, DbTableSpec> tableSpecCache = new ConcurrentHashMap<String, DbTableSpec>();
	
	
	public JdbcDbHelper() {
	}

	
	/**
	 * Returns JDBC escape syntax for the requested function, with #1 and #2 marking where the
	 * arguments go; any SqlFunc value not listed falls through the switch and yields null.
	 */
	@Override
	public String getSqlFunc(DatabaseHelper.SqlFunc fcn) {
        switch (fcn) {
        case NOW:
            return "{ fn now() }";

        case IFNULL:
            return "{ fn ifnull(#1,#2) }";
        }

        return null;
	}
	
	
	/**
	 * Pool wrapper: the connection is reserved, used, and always handed back in finally; any
	 * failure, including a DbException from the delegate, is wrapped in a new DbException.
	 */
	public DbColumnSpec getColumnSpec(DbConnectionPool pool, String tableName, int errorMode)
																	throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return getColumnSpec(conn, tableName, errorMode);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				// If reserveConnection failed, conn is still null here; whatever releaseConnection
				// does with that is swallowed so the original exception is the one thrown.
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	/**
	 * Same reserve, delegate, release pattern as above, for an explicit table and column name.
	 */
	public DbColumnSpec getColumnSpec(DbConnectionPool pool, String tableName,
					String columnName, int errorMode) throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return getColumnSpec(conn, tableName, columnName, errorMode);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Pool wrapper for table metadata; uses the cache through the three-argument connection
	 * overload.
	 */
	public DbTableSpec getTableSpec(DbConnectionPool pool, String tableName, int errorMode)
																	throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return getTableSpec(conn, tableName, errorMode);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	/**
	 * Pool wrapper that passes useCache through, so callers can force a fresh metadata read.
	 */
	public DbTableSpec getTableSpec(DbConnectionPool pool, String tableName, int errorMode,
										boolean useCache) throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return getTableSpec(conn, tableName, errorMode, useCache);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	/**
	 * Both configs must be the JDBC subclasses; the casts sit outside the try, so a wrong type
	 * raises ClassCastException unwrapped rather than a DbException.
	 */
	public DbConnectionPool openPool(DbConfig dbConfig, DbPoolConfig dbPoolConfig)
															throws DbException {
		JdbcDbConfig jdbcDbConfig = (JdbcDbConfig)dbConfig;
		JdbcDbPoolConfig jdbcDbPoolConfig = (JdbcDbPoolConfig)dbPoolConfig;
		
		try {
			return new JdbcDbConnectionPool(this, jdbcDbConfig, jdbcDbPoolConfig);
		} catch (Exception ex) {
			throw new DbException(ex);
		}
	}

	
	/**
	 * Pool wrapper for a plain query with no paging and no parameters.
	 */
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnectionPool pool, String sql,
								int errorMode) throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return sqlExecuteQuery(conn, sql, errorMode);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnectionPool pool, String sql,
								int errorMode, int position, int maxRows) throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return sqlExecuteQuery(conn, sql, errorMode, position, maxRows);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnectionPool pool, String sql,
							int errorMode, Object params[]) throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return sqlExecuteQuery(conn, sql, errorMode, params);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnectionPool pool, String sql,
						int errorMode, int position, int maxRows, Object params[])
						throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			return sqlExecuteQuery(conn, sql, errorMode, position, maxRows, params);
		} catch (Exception ex) {
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	/**
	 * Update pool wrapper: commits after a successful update so the change persists on connections
	 * that do not auto-commit, and rolls back on any failure before wrapping it.
	 */
	public int sqlExecuteUpdate(DbConnectionPool pool, String sql, int errorMode)
			throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			int recs = sqlExecuteUpdate(conn, sql, errorMode);
			conn.commit();
			return recs;
		} catch (Exception ex) {
			// Rollback errors, including the one from a null conn when reservation failed, are
			// ignored so the original cause is reported.
			try { conn.rollback(); } catch (Exception xx) {}
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}


	/**
	 * Same commit-or-rollback wrapper for a parameterised update.
	 */
	public int sqlExecuteUpdate(DbConnectionPool pool, String sql, int errorMode,
			Object params[]) throws DbException {
		DbConnection conn = null;

		try {
			conn = pool.reserveConnection();
			int recs = sqlExecuteUpdate(conn, sql, errorMode, params);
			conn.commit();
			return recs;
		} catch (Exception ex) {
			try { conn.rollback(); } catch (Exception xx) {}
			throw new DbException(ex);
		} finally {
			try {
				pool.releaseConnection(conn);
			} catch (Exception e) {}
		}
	}

	
	/**
	 * Splits at the first dot: "ORDERS.ID" gives table "ORDERS" and column "ID", while "a.b.c"
	 * gives table "a" and column "b.c"; a null input or one without a dot returns null.
	 */
	public DbColumnSpec getColumnSpec(DbConnection conn, String tableDotColumn, int errorMode)
																 throws DbException {
		if (tableDotColumn == null || tableDotColumn.indexOf(".") == -1) return null;
		String tableName = tableDotColumn.substring(0, tableDotColumn.indexOf(".")).trim();
		String columnName = tableDotColumn.substring(tableDotColumn.indexOf(".") + 1).trim();
		return getColumnSpec(conn, tableName, columnName, errorMode);
	}
	
	
	public DbColumnSpec getColumnSpec(DbConnection conn, String tableName,
								String columnName, int errorMode) throws DbException {
		if (tableName == null || columnName == null) return null;
		
		DbTableSpec ts;

		// A null table spec only arises when metadata reading failed with errorMode 0; a missing
		// table still yields an empty spec, so getColumn decides the result then.
		if ((ts = getTableSpec(conn, tableName, errorMode)) == null) {
			return null;
		}
		
		return ts.getColumn(columnName);
	}

	
	/**
	 * Defaults to using the cache.
	 */
	public DbTableSpec getTableSpec(DbConnection conn, String tableName, int errorMode)
									throws DbException {
		return getTableSpec(conn, tableName, errorMode, true);
	}
	
	
	/**
	 * Builds the spec from three metadata queries in turn (columns, primary keys, indexes),
	 * sharing one ResultSet variable that is closed after each step. A table the database does not
	 * know yields a spec with no columns rather than null.
	 */
	public DbTableSpec getTableSpec(DbConnection conn, String tableName, int errorMode,
								boolean useTableCache) throws DbException {
		ResultSet rsTables = null;
		JdbcDbConnection dbConn = (JdbcDbConnection)conn;
		
		if (tableName == null) return null;

		DbTableSpec ts;
		// The cache is only consulted when useTableCache is true; a miss falls through to a full
		// metadata read.
		if (useTableCache && (ts = tableSpecCache.get(tableName.trim().toUpperCase())) != null) {
			return ts;
		}

		try {
			String catalogName = null;
			String schemaName = null;
			ts = new DbTableSpec(tableName.trim().toUpperCase());
			DatabaseMetaData dbmd = dbConn.getConn().getMetaData();
			
			// For Oracle drivers the lookup is narrowed to the connected user's catalog and
			// schema; for others both stay null, so the metadata calls do not filter by them.
			if (DatabaseHelper.isOracleDriver(dbmd.getDriverName())) {
				catalogName = dbmd.getUserName();
				schemaName = dbmd.getUserName();
			}

			// look the table up in the case the database stores unquoted names in
			String lookupName = dbmd.storesLowerCaseIdentifiers() ? ts.getTableName().toLowerCase() : ts.getTableName();
			// A null column pattern returns every column of the table.
			rsTables = dbmd.getColumns(catalogName, schemaName, lookupName, null);
			DbColumnSpec cs;
			while (rsTables.next()) {

				cs = new DbColumnSpec();

				// Each field is read in its own try so a driver that omits or mistypes one result
				// column only leaves that field unset instead of aborting the whole spec.
				try { cs.setTableCat(rsTables.getString("TABLE_CAT")); }
	            catch (Exception ex) {}

				try { cs.setTableSchem(rsTables.getString("TABLE_SCHEM")); }
	            catch (Exception ex) {}

				try { cs.setTableName(rsTables.getString("TABLE_NAME")); }
	            catch (Exception ex) {}

				try { cs.setColumnName(rsTables.getString("COLUMN_NAME")); }
	            catch (Exception ex) {}
	            
				try { cs.setDataType(rsTables.getInt("DATA_TYPE")); }
	            catch (Exception ex) {}
	            
				try { cs.setTypeName(rsTables.getString("TYPE_NAME")); }
	            catch (Exception ex) {}
	            
				try { cs.setColumnSize(rsTables.getInt("COLUMN_SIZE")); }
	            catch (Exception ex) {}

	            // ignore BUFFER_LENGTH

	            try { cs.setDecimalDigits(rsTables.getInt("DECIMAL_DIGITS")); }
	            catch (Exception ex) {}

	            try { cs.setNumPrecRadix(rsTables.getInt("NUM_PREC_RADIX")); }
	            catch (Exception ex) {}

	            // ignore NULLABLE

	            try { cs.setRemarks(rsTables.getString("REMARKS")); }
	            catch (Exception ex) {}

	            try { cs.setColumnDef(rsTables.getString("COLUMN_DEF")); }
	            catch (Exception ex) {}

	            try { cs.setCharOctetLength(rsTables.getInt("CHAR_OCTET_LENGTH")); }
	            catch (Exception ex) {}

	            try { cs.setOrdinalPosition(rsTables.getInt("ORDINAL_POSITION")); }
	            catch (Exception ex) {}

	            try { cs.setNullable(rsTables.getString("IS_NULLABLE")); }
	            catch (Exception ex) {}

	            try { cs.setAutoIncrement(rsTables.getString("IS_AUTOINCREMENT")); }
	            catch (Exception ex) {}
	            
	            // Columns are keyed by name, so a later row with the same name replaces an earlier
	            // one.
	            if (cs.getColumnName() != null) {
	            	ts.addColumn(cs.getColumnName(), cs);
	            }
	            
			} // while (ColInfo)
			
			rsTables.close();

			// Primary key rows are added one per key column; KEY_SEQ gives each column's order
			// within a composite key.
			rsTables = dbmd.getPrimaryKeys(catalogName, schemaName, lookupName);
			DbPrimaryKeySpec pks;
			while (rsTables.next()) {
				pks = new DbPrimaryKeySpec();
				
	            try { pks.setTableCat(rsTables.getString("TABLE_CAT")); }
	            catch (Exception ex) {}

	            try { pks.setTableSchem(rsTables.getString("TABLE_SCHEM")); }
	            catch (Exception ex) {}

	            try { pks.setTableName(rsTables.getString("TABLE_NAME")); }
	            catch (Exception ex) {}

	            try { pks.setColumnName(rsTables.getString("COLUMN_NAME")); }
	            catch (Exception ex) {}

	            try { pks.setKeySeq(rsTables.getShort("KEY_SEQ")); }
	            catch (Exception ex) {}

	            try { pks.setPkName(rsTables.getString("PK_NAME")); }
	            catch (Exception ex) {}

	            if (pks.getColumnName() != null) {
	            	ts.addPrimaryKey(pks);
	            }
			}

			rsTables.close();
			
            // unique=false asks for all indexes, not just unique ones, and approximate=true allows
            // the driver to return cached or estimated statistics.
            rsTables = dbmd.getIndexInfo(catalogName, schemaName, lookupName, false, true);
            DbIndexSpec idxi;
            while (rsTables.next()) {
            	idxi = new DbIndexSpec();
    			
	            try { idxi.setTableCat(rsTables.getString("TABLE_CAT")); }
	            catch (Exception ex) {}

	            try { idxi.setTableSchem(rsTables.getString("TABLE_SCHEM")); }
	            catch (Exception ex) {}

	            try { idxi.setTableName(rsTables.getString("TABLE_NAME")); }
	            catch (Exception ex) {}

	            try { idxi.setNonUnique(rsTables.getBoolean("NON_UNIQUE")); }
	            catch (Exception ex) {}

	            try { idxi.setIndexQualifier(rsTables.getString("INDEX_QUALIFIER")); }
	            catch (Exception ex) {}

	            try { idxi.setIndexName(rsTables.getString("INDEX_NAME")); }
	            catch (Exception ex) {}

	            try { idxi.setType(rsTables.getShort("TYPE")); }
	            catch (Exception ex) {}
	            
	            try { idxi.setOrdinalPosition(rsTables.getShort("ORDINAL_POSITION")); }
	            catch (Exception ex) {}

	            try { idxi.setColumnName(rsTables.getString("COLUMN_NAME")); }
	            catch (Exception ex) {}

	            try { idxi.setAscOrDesc(rsTables.getString("ASC_OR_DESC")); }
	            catch (Exception ex) {}

	            try { idxi.setCardinality(rsTables.getInt("CARDINALITY")); }
	            catch (Exception ex) {}

	            try { idxi.setPages(rsTables.getInt("PAGES")); }
	            catch (Exception ex) {}

	            try { idxi.setFilterCondition(rsTables.getString("FILTER_CONDITION")); }
	            catch (Exception ex) {}

	            // Rows without a column name, such as table statistics rows that some drivers
	            // return, are not added as index entries.
	            if (idxi.getColumnName() != null) {
	            	ts.addIndex(idxi);
	            }
            }

            rsTables.close();
            
		} catch (Exception e) {
			// errorMode bit 1: throw checked exception, bit 2: throw runtime exception
			if ((errorMode & 1) > 0) {
				throw new JdbcDbException(e);
			} else if ((errorMode & 2) > 0) {
				throw new RuntimeException("getTableSpec: (" + tableName + ")" + e);
			} else {
				e.printStackTrace();
				// Returning here skips the cache put below, so a failed read is retried on the
				// next call.
				return null;
			}
		} finally {
			// Closes whatever result set is still open; if it was already closed or never opened,
			// the resulting error is ignored.
			try { rsTables.close(); } catch (Exception ex) {}
		}

		// Stored even when useTableCache was false, so a forced refresh also updates the cached
		// spec for later callers.
		tableSpecCache.put(tableName.trim().toUpperCase(), ts);
		
		return ts;
	}


	/**
	 * Loads the driver class by name, opens a connection through DriverManager with the configured
	 * URL and credentials, and wraps it; any failure, including a bad driver name or a non-JDBC
	 * config, becomes a JdbcDbException.
	 */
	public DbConnection open(DbConfig dbConfig) throws DbException {

		try {
			JdbcDbConfig jdbcDbConfig = (JdbcDbConfig)dbConfig;
			Class.forName(jdbcDbConfig.getDriver()).newInstance();
			Connection conn = DriverManager.getConnection(jdbcDbConfig.getUrl(),
					jdbcDbConfig.getUser(), jdbcDbConfig.getPassword());
			JdbcDbConnection dbConn = new JdbcDbConnection();
			dbConn.setConn(conn);
			return dbConn;
		} catch (Exception ex) {
			throw new JdbcDbException(ex);
		}
	}


	/**
	 * No paging: position 0 starts at the first row and maxRows 0 means no limit.
	 */
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnection conn, String sql,
			int errorMode) throws DbException {
		return sqlExecuteQuery(conn, sql, errorMode, 0, 0, new Object[]{});
	}

	
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnection conn, String sql,
									int errorMode, int position, int maxRows)
															throws DbException {
		return sqlExecuteQuery(conn, sql, errorMode, position, maxRows, new Object[]{});
	}

	
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnection conn, String sql,
			int errorMode, Object[] params) throws DbException {
		return sqlExecuteQuery(conn, sql, errorMode, 0, 0, params);
	}

	
	/**
	 * Returns one list per row, each holding the column values in select order, or null when an
	 * error occurs under errorMode 0.
	 */
	public ArrayList<ArrayList<Object>> sqlExecuteQuery(DbConnection conn, String sql,
				int errorMode, int position, int maxRows, Object[] params)
															throws DbException {
		ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JdbcDbConnection dbConn = null;

		try {
			dbConn = (JdbcDbConnection)conn;
			// A scroll-insensitive cursor is needed so absolute() can jump straight to the
			// requested start row.
			stmt = dbConn.getConn().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
										  ResultSet.CONCUR_READ_ONLY);

			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					// A plain java.util.Date is bound as an SQL DATE, while the java.sql
					// subclasses are passed as they are so TIME and TIMESTAMP values keep their
					// meaning.
					if (params[i] instanceof Date &&
						!(params[i] instanceof java.sql.Date) &&
						!(params[i] instanceof java.sql.Time) &&
						!(params[i] instanceof java.sql.Timestamp)) {
						stmt.setObject(i + 1, new java.sql.Date(((Date)params[i]).getTime()));
					} else {
						stmt.setObject(i + 1, params[i]);
					}
				}
			}

			rs = stmt.executeQuery();
			boolean hasRows;
			// Position is 1-based: position 11 jumps to the eleventh row; 0 or a negative value
			// starts at the first row, and a position past the end leaves hasRows false.
			if (position > 0) {
				hasRows = rs.absolute(position);
			} else {
				hasRows = rs.next();
			}

			int rows = 0;
			int cols = rs.getMetaData().getColumnCount();

			// With maxRows 10 the tenth row makes rows 10, the next rs.next() succeeds but 10 < 10
			// fails, so exactly ten rows are returned; maxRows 0 or less reads to the end.
			if (hasRows) {
				do {
					ArrayList<Object> record = new ArrayList<Object>();
					for (int i = 0; i < cols; i++) {
						Object objVal = rs.getObject(i + 1);
						// SQL dates come back as java.util.Date so callers get the same type they
						// bind; other values, including timestamps, pass through unchanged.
						if (objVal instanceof java.sql.Date) {
							record.add(new Date(((java.sql.Date)objVal).getTime()));
						} else {
							record.add(objVal);
						}
					}
					data.add(record);
					rows++;
				} while (rs.next() && (maxRows <= 0 || rows < maxRows));
			}

			return data;
		} catch (Exception e) {
			// Records the error on the connection; if the cast failed, dbConn is null and this
			// step is skipped silently.
			try { dbConn.setLastException(e); } catch (Exception ex) {}
			if ((errorMode & 1) > 0) {
				throw new JdbcDbException(e.getMessage() + ", SqlExecuteQuery: (" + sql + ")", e);
			} else if ((errorMode & 2) > 0) {
				throw new RuntimeException("SqlExecuteQuery: (" + sql + ")" + e);
			} else {
				e.printStackTrace();
				data = null;
				return null;
			}
		} finally {
			try { rs.close(); } catch (Exception ex) {}
			try { stmt.close(); } catch (Exception ex) {}
			// Logs every call at debug level, including the bound parameters and the rows read
			// when parameters are present.
			if (Helper.logger != null) {
				Helper.logger.debug(getClass().getSimpleName(), "SQL: " + sql +
									(params == null ? "" : " " + Arrays.asList(params) + " : " + data));
			}
		}
	}

	
	public int sqlExecuteUpdate(DbConnection conn, String sql, int errorMode)
			throws DbException {
		return sqlExecuteUpdate(conn, sql, errorMode, new Object[]{});
	}

	
	/**
	 * Returns the affected row count, or for plain inserts the first generated key when the driver
	 * provides a numeric one.
	 */
	public int sqlExecuteUpdate(DbConnection conn, String sql, int errorMode, Object[] params)
			throws DbException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean requestPkey = false;

		int recs = 0;
		JdbcDbConnection dbConn = null;
		
		try {
			dbConn = (JdbcDbConnection)conn;
			// Statements containing "INSERT " but no SELECT, in any case, ask the driver for
			// generated keys; INSERT ... SELECT forms keep the row count.
			if (sql != null && sql.toUpperCase().indexOf("INSERT ") >= 0
							&& sql.toUpperCase().indexOf("SELECT") < 0) {
				stmt = dbConn.getConn().prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
				requestPkey = true;
			} else {
				stmt = dbConn.getConn().prepareStatement(sql);
			}

			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					if (params[i] instanceof Date &&
						!(params[i] instanceof java.sql.Date) &&
						!(params[i] instanceof java.sql.Time) &&
						!(params[i] instanceof java.sql.Timestamp)) {
						stmt.setObject(i + 1, new java.sql.Date(((Date)params[i]).getTime()));
					} else {
						stmt.setObject(i + 1, params[i]);
					}
				}
			}

			recs = stmt.executeUpdate();

			// for inserts, return the generated key instead of the row count
			try {
				// Example: an insert that creates a row with key 42 returns 42 instead of 1; a
				// missing, non-numeric or unreadable key leaves the row count in place.
				if (requestPkey && (rs = stmt.getGeneratedKeys()).next()) {
					Object objVal = rs.getObject(1);
					if (objVal instanceof Number) {
						recs = ((Number)objVal).intValue();
					}
				}
			} catch (Exception ex) {}

		} catch (Exception e) {
			try { dbConn.setLastException(e); } catch (Exception ex) {}
			if ((errorMode & 1) > 0) {
				throw new JdbcDbException(e.getMessage() + ", SqlExecuteUpdate: (" + sql + ")", e);
			} else if ((errorMode & 2) > 0) {
				throw new RuntimeException("SqlExecuteUpdate: (" + sql + ")" + e);
			} else {
				// Under errorMode 0 execution continues to the return, giving 0 if executeUpdate
				// never completed.
				e.printStackTrace();
			}
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception ex) {}
			try { if (stmt != null) stmt.close(); } catch (Exception ex) {}
			if (Helper.logger != null) {
				Helper.logger.debug(getClass().getSimpleName(), "SQL: " + sql +
						(params == null ? "" : " " + Arrays.asList(params)));
			}
		}

		return recs;
	}

}
