/*
 * Stores messages in an H2 table read by a message helper. The helper is set up with SELECT,
 * INSERT and UPDATE templates whose placeholders map table columns to message parts. The tests
 * cover case-insensitive lookup, falling back through each Language's alternatives, adding without
 * and with replace, filling public fields of an object, and failing when the SELECT has no content
 * column.
 */
package com.bradera.i18n;

import static org.junit.Assert.*;

import com.bradera.db.jdbc.JdbcDbConfig;
import com.bradera.db.jdbc.JdbcDbPoolConfig;
import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.helper.Helper;
import com.bradera.framework.i18n.MessageException;
import com.bradera.framework.i18n.MessagePrototype;
import com.bradera.framework.i18n.MsgHelper;
import com.bradera.helper.DefaultHelperFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class StandardMessageHelperTest {
	/**
	 * INTO lists the placeholders in the same order as the selected columns, mapping LANG, FUNC,
	 * ID and TEXT to their roles.
	 */
	static final String SEL = "SELECT LANG, FUNC, ID, TEXT INTO {LANGTYPE},{FUNCTIONID},{MSGID},{CONTENT} FROM MSG";
	static final String INS = "INSERT INTO MSG (LANG, FUNC, ID, TEXT) VALUES ({LANGTYPE}, {FUNCTIONID}, {MSGID}, {CONTENT})";
	static final String UPD = "UPDATE MSG SET TEXT = {CONTENT} WHERE LANG = {LANGTYPE} AND FUNC = {FUNCTIONID} AND ID = {MSGID}";
	static DbConnectionPool pool;
	static MsgHelper msg;

	public static class Labels implements MessagePrototype {
		public String title = "Title";
		public String other = "Other";

		public String getSourceCodeLanguage() {
			return "en";
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		Helper.setFactory(new DefaultHelperFactory());
		pool = DatabaseHelper.openPool(new JdbcDbConfig("org.h2.Driver", "jdbc:h2:mem:msgtest;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", ""),
				new JdbcDbPoolConfig(2, "SELECT 1"));
		DatabaseHelper.sqlExecuteUpdate(pool, "CREATE TABLE MSG (LANG VARCHAR(8), FUNC VARCHAR(20), ID VARCHAR(20), TEXT VARCHAR(200))", 1);
		// Each language has one message, so the fallback tests know which language must answer.
		DatabaseHelper.sqlExecuteUpdate(pool, "INSERT INTO MSG VALUES ('en', 'F', 'hello', 'Hello'), ('zh_CN', 'F', 'bye', 'BYE-CN'), "
				+ "('zh_TW', 'F', 'title', 'TITLE-TW')", 1);
		msg = Helper.Factory.getMsgHelper();
		msg.init(pool, SEL, INS, UPD);
	}

	static MsgHelper reload() throws Exception {
		MsgHelper h = new StandardMessageHelper();
		h.init(pool, SEL, INS, UPD);
		return h;
	}

	@Test
	public void getsWithFallback() {
		assertTrue(msg.isReady());
		// The function and id match regardless of case.
		assertEquals("Hello", msg.get("f", "HELLO", "en"));
		// No zh_TW row for bye exists, so the first alternative of zh_TW, zh_CN, answers.
		assertEquals("BYE-CN", msg.get("F", "bye", "zh_TW"));
		// zh_CN falls back to zh_TW (no hello) and then to en.
		assertEquals("Hello", msg.get("F", "hello", "zh_CN"));
		assertNull(msg.get("F", "none", "en"));
	}

	@Test
	public void addStoresAndReplaces() throws Exception {
		msg.add("G", "quote", "en", "it's");
		// A second add without the replace flag leaves "it's" in place. reload reads a new helper
		// from the table, proving the value was stored; the quote also tests SQL escaping.
		msg.add("G", "quote", "en", "ignored");
		assertEquals("it's", reload().get("G", "quote", "en"));
		msg.add("G", "quote", "en", "they're", true);
		assertEquals("they're", reload().get("G", "quote", "en"));
	}

	@Test
	public void translatesObjectFields() {
		Labels labels = new Labels();
		// The public field named title takes the zh_TW message. other has no row, so it keeps its
		// value.
		msg.translateObject("F", labels, false, "zh_TW");
		assertEquals("TITLE-TW", labels.title);
		assertEquals("Other", labels.other);
	}

	@Test(expected = MessageException.class)
	public void selectWithoutContentFails() throws Exception {
		// A SELECT without {CONTENT} must be rejected when init runs.
		new StandardMessageHelper().init(pool, "SELECT LANG, FUNC, ID INTO {LANGTYPE},{FUNCTIONID},{MSGID} FROM MSG", INS, UPD);
	}
}
