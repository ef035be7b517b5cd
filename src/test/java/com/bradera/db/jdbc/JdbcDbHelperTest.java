/*
 * Opens pools on an in-memory H2 database in MySQL mode and fills an ITEM table with five rows.
 * Every test shares that table through the static pool. The tests cover parameter binding, paged
 * queries, table and column metadata, generated keys, a lower-case database, the SQL text in
 * errors, and a pool recovering after its JDBC connection is closed.
 */
package com.bradera.db.jdbc;

import static org.junit.Assert.*;

import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbColumnSpec;
import com.bradera.framework.db.DbConnection;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbException;
import com.bradera.framework.db.DbTableSpec;
import com.bradera.framework.helper.Helper;
import com.bradera.helper.DefaultHelperFactory;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcDbHelperTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so every
	 * pool opened on this URL sees ITEM.
	 */
	static final String URL = "jdbc:h2:mem:jdbctest;MODE=MySQL;DB_CLOSE_DELAY=-1";
	static DbConnectionPool pool;

	static DbConnectionPool open(int n) throws DbException {
		// Each call opens a new pool on the same database, with n passed to JdbcDbPoolConfig.
		return DatabaseHelper.openPool(new JdbcDbConfig("org.h2.Driver", URL, "sa", ""), new JdbcDbPoolConfig(n, "SELECT 1"));
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// The factory must be set before the tests cast Helper.Factory.getDbHelper().
		Helper.setFactory(new DefaultHelperFactory());
		pool = open(2);
		DatabaseHelper.sqlExecuteUpdate(pool, "CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, BORN DATE)", 1);
		DbConnection conn = pool.reserveConnection();
		try {
			for (int i = 1; i <= 5; i++) {
				// BORN is 86400000 ms × 365 × (40 + i), which counts 365-day years from the epoch;
				// row 3 gets 43 × 365 days, the value the query test looks for.
				DatabaseHelper.sqlExecuteUpdate(conn, "INSERT INTO ITEM (ID, NAME, BORN) VALUES (?, ?, ?)", 1,
						new Object[] { i, "n" + i, new Date(86400000L * 365 * (40 + i)) });
			}
			// Commits on the reserved connection before handing it back to the pool.
			conn.commit();
		} finally {
			pool.releaseConnection(conn);
		}
	}

	@Test
	public void queriesWithParamsAndPaging() throws Exception {
		// Matches row 3 by date and row 5 by name, giving two rows ordered by ID.
		Date day = new Date(86400000L * 365 * 43);
		List<List<Object>> rows = DatabaseHelper.sqlExecuteQuery(pool, "SELECT ID, NAME, BORN FROM ITEM WHERE BORN = ? OR NAME = ? ORDER BY ID", 1,
				new Object[] { day, "n5" });
		assertEquals(2, rows.size());
		assertEquals(3, rows.get(0).get(0));
		assertEquals("n3", rows.get(0).get(1));
		// Both sides are compared as java.sql.Date strings, so only the calendar day has to agree,
		// not the time of day.
		assertEquals(new java.sql.Date(day.getTime()).toString(), new java.sql.Date(((Date) rows.get(0).get(2)).getTime()).toString());
		assertEquals(5, rows.get(1).get(0));

		JdbcDbHelper helper = (JdbcDbHelper) Helper.Factory.getDbHelper();
		// Over IDs 1 to 5, the arguments 2 and 2 must give rows 2 and 3, as the asserts check.
		ArrayList<ArrayList<Object>> page = helper.sqlExecuteQuery(pool, "SELECT ID FROM ITEM ORDER BY ID", 1, 2, 2, null);
		assertEquals(2, page.size());
		assertEquals(2, page.get(0).get(0));
		assertEquals(3, page.get(1).get(0));
	}

	@Test
	public void describesTableAndColumn() throws Exception {
		// Lower-case "item" resolves to ITEM. Column lookup ignores case, and an unknown column
		// gives null.
		DbTableSpec spec = DatabaseHelper.getTableSpec(pool, "item", 1);
		assertEquals("ITEM", spec.getTableName());
		assertEquals(Types.INTEGER, spec.getColumn("id").getDataType());
		assertEquals("NO", spec.getColumn("NAME").getNullable());
		assertNull(spec.getColumn("NOPE"));
		// A single column is named in TABLE.COLUMN form.
		DbColumnSpec col = ((JdbcDbHelper) Helper.Factory.getDbHelper()).getColumnSpec(pool, "ITEM.NAME", 1);
		assertEquals(Types.VARCHAR, col.getDataType());
		assertEquals(40, col.getColumnSize());
	}

	@Test
	public void insertGivesGeneratedKey() throws Exception {
		DatabaseHelper.sqlExecuteUpdate(pool, "CREATE TABLE SEQ (ID BIGINT AUTO_INCREMENT PRIMARY KEY, V INT)", 1);
		// An insert into an auto-increment table returns the generated key, 1 and then 2, rather
		// than a row count.
		assertEquals(1, DatabaseHelper.sqlExecuteUpdate(pool, "INSERT INTO SEQ (V) VALUES (7)", 1));
		assertEquals(2, DatabaseHelper.sqlExecuteUpdate(pool, "INSERT INTO SEQ (V) VALUES (8)", 1));
	}

	@Test
	public void describesTableOnLowerCaseDatabase() throws Exception {
		// DATABASE_TO_LOWER stores names in lower case, so the mixed-case "LowItem" must still be
		// found.
		DbConnectionPool lower = DatabaseHelper.openPool(new JdbcDbConfig("org.h2.Driver",
				"jdbc:h2:mem:lowertest;MODE=MySQL;DATABASE_TO_LOWER=TRUE", "sa", ""), new JdbcDbPoolConfig(1, "SELECT 1"));
		DatabaseHelper.sqlExecuteUpdate(lower, "CREATE TABLE LOWITEM (ID INT PRIMARY KEY, NAME VARCHAR(40))", 1);
		DbTableSpec spec = DatabaseHelper.getTableSpec(lower, "LowItem", 1);
		assertEquals(Types.VARCHAR, spec.getColumn("NAME").getDataType());
	}

	@Test
	public void badSqlThrowsNamingIt() throws Exception {
		try {
			DatabaseHelper.sqlExecuteQuery(pool, "SELECT NOPE FROM ITEM", 1);
			fail();
		} catch (DbException e) {
			assertTrue(e.getCause() instanceof JdbcDbException);
			// The JdbcDbException cause must quote the failing SQL in parentheses.
			assertTrue(e.getCause().getMessage().contains("(SELECT NOPE FROM ITEM)"));
		}
	}

	@Test
	public void poolRecoversAfterConnectionClosed() throws Exception {
		DbConnectionPool one = open(1);
		DbConnection conn = one.reserveConnection();
		((JdbcDbConnection) conn).getConn().close();
		one.releaseConnection(conn);
		try {
			DatabaseHelper.sqlExecuteQuery(one, "SELECT COUNT(*) FROM ITEM", 1);
			fail();
		} catch (DbException expected) {
		}
		DbConnection next = one.reserveConnection();
		assertFalse(((JdbcDbConnection) next).getConn().isClosed());
		one.releaseConnection(next);
		assertEquals(5L, ((List) DatabaseHelper.sqlExecuteQuery(one, "SELECT COUNT(*) FROM ITEM", 1).get(0)).get(0));
	}
}
