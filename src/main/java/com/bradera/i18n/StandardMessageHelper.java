/*
 * Keeps translated messages in memory, keyed by function ID, message ID and language, and writes
 * additions to a database table. init must run first: it stores the pool and SQL templates,
 * derives the column order from the select statement and loads every row. get looks a message up,
 * falling back to the language's alternatives; add updates memory and then inserts or updates the
 * row; translateObject uses both to fill an object's public String fields.
 */
package com.bradera.i18n;

import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbException;
import com.bradera.framework.i18n.Language;
import com.bradera.framework.i18n.MessageException;
import com.bradera.framework.i18n.MessagePrototype;
import com.bradera.framework.i18n.MsgHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * standard helper for messages.
 * the messages are stored in a customized database table.
 * it will automatically load all related messages into memory.
 */
public class StandardMessageHelper implements MsgHelper {
	/** connection pool, for reloading. */
	private DbConnectionPool connectionPool = null;
	
	/** messages mapping. */
	private Map<String, String> messages = Collections.synchronizedMap(new HashMap<String, String>());

	/** SQL select, insert and update statements. */
	private String selectSql = null, insertSql = null, updateSql = null;
	
	/** already ready ? */
	private boolean ready = false;
	
	public void init(DbConnectionPool connectionPool, String selectSql, String insertSql,
			String updateSql) throws MessageException {
		this.connectionPool = connectionPool;
		this.selectSql = selectSql;
		this.insertSql = insertSql;
		this.updateSql = updateSql;
		ready = false;
		
		try {
			// parse SQL select statement for columns
			int intoIdx = selectSql.toLowerCase().indexOf(" into"), fromIdx = selectSql.toLowerCase().indexOf("from ");
			// The placeholders between ' into' and 'from ' name the result columns by position:
			// "select a,b,c,d into {MSGID},{CONTENT},{FUNCTIONID},{LANGTYPE} from t" gives
			// msgIdIdx 0 and contentIdx 1, and runs "select a,b,c,d from t".
			ArrayList<String> cols = new ArrayList<String>(Arrays.asList(selectSql.substring(intoIdx+5, fromIdx).replace(" ", "").split(",")));
			String newSelectSql = selectSql.substring(0, intoIdx) + " " + selectSql.substring(fromIdx);

			// special columns
			int langIdx = cols.indexOf("{LANGTYPE}"), funcIdIdx = cols.indexOf("{FUNCTIONID}"),
				msgIdIdx = cols.indexOf("{MSGID}"), contentIdx = cols.indexOf("{CONTENT}");
			// With at most four entries and all four placeholders found, each placeholder appears
			// exactly once.
			if (cols.size() > 4 || langIdx == -1 || funcIdIdx == -1 || msgIdIdx == -1 || contentIdx == -1)
				throw new IllegalArgumentException("invalid SQL select statement");
			
			// connect to database and load all related messages
			ready = false;
			messages.clear();
			ArrayList<ArrayList<String>> rsvs;
			// ready becomes true only when the query returns a result, even an empty one; a
			// failure leaves it false with the map already cleared.
			if ((rsvs = DatabaseHelper.sqlExecuteQuery(connectionPool, newSelectSql, 1)) != null) {
				for (ArrayList<String> rsv : rsvs)
					messages.put(mapId(rsv.get(funcIdIdx), rsv.get(msgIdIdx), rsv.get(langIdx)), rsv.get(contentIdx));
				ready = true;
			}
		} catch (IllegalArgumentException iae) {
			throw new MessageException(iae.fillInStackTrace());
		} catch (DbException dbe) {
			throw new MessageException(dbe.fillInStackTrace());
		}
	}

	public void translateObject(String functionId, MessagePrototype message,
			boolean addTranslation, String destinationLanguage) {
		translateObject(functionId, message, null, addTranslation, message.getSourceCodeLanguage(), destinationLanguage);
	}

	public void translateObject(String functionId, Object des, String msgPrefix,
			boolean addTranslation, String srcLanguage, String desLanguage) {
		Class<?> clazz = des.getClass();
		Field[] fields = clazz.getFields();
		// The field name serves as the message ID. With addTranslation, the current value is first
		// recorded as source-language text, but only if no entry exists yet. Then any destination
		// translation overwrites the field, and an error on one field does not stop the rest.
		for (int i=0; i<fields.length; i++) {
			if (fields[i].getType().equals(String.class) && (msgPrefix==null ||
					fields[i].getName().startsWith(msgPrefix))) {
				String value;
				if (addTranslation)
					try {
						add(functionId, fields[i].getName(), srcLanguage, (String)fields[i].get(des));
					} catch (Exception e) {}

				if ((value = get(functionId, fields[i].getName(), desLanguage)) != null)
					try {
						fields[i].set(des, value);
					} catch (Exception e) {}
			}
		}
	}
	
	/** is the helper already loaded all translations into memory ? */
	public boolean isReady() {
		return ready;
	}
	
	/** format message ID. */
	public String mapId(String functionId, String messageId, String languageType) {
		// The IDs are upper-cased but the language is kept as given, so ("login","title","en")
		// maps to "LOGIN.TITLE.en"; a null part gives a null key.
		return functionId==null || messageId==null || languageType==null ? null :
			functionId.toUpperCase() + "." + messageId.toUpperCase() + "." + languageType;
	}

	/** add a translation. */
	public void add(String functionId, String messageId, String languageType, String content)
			throws DbException {
		add(functionId, messageId, languageType, content, false);
	}
	
	/** add a translation, and force replace if it exists. */
	public void add(String functionId, String messageId, String languageType, String content, boolean forceReplace)
			throws DbException {
		// Holding the synchronized map's own lock makes the existence check, the put and the
		// database write one step for other users of the map. Memory changes before the SQL runs,
		// so a DbException leaves the new value in memory.
		synchronized (messages) {
			String key = mapId(functionId, messageId, languageType);
			boolean exists = messages.get(key) != null;
			if (!exists || forceReplace) {
				// replace memory
				messages.put(key, content);
			
				// update related SQL statement
				String sql = (exists ? updateSql : insertSql).
						replace("{LANGTYPE}", quote(languageType)).replace("{FUNCTIONID}", quote(functionId)).
						replace("{MSGID}", quote(messageId)).replace("{CONTENT}", quote(content));
				DatabaseHelper.sqlExecuteUpdate(connectionPool, sql, 1);
			}
		} // synchronized
	}
	
	/** quote a value as SQL string literal, escaping embedded single quotes. */
	private static String quote(String value) {
		// Embedded single quotes are doubled, so it's becomes 'it''s'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/** get translated string for specified function, and message, by preferred language. */
	public String get(String functionId, String messageId, String languageType) {
		String content = messages.get(mapId(functionId, messageId, languageType));
		if (content == null) {
			// On a miss, the language's comma-separated alternatives are tried in order and the
			// first hit wins; an unknown language or no hit returns null.
			Language language = Language.getElement(languageType);
			if (language != null)
				for (String alter : language.getAlternative().split(","))
					if ((content = messages.get(mapId(functionId, messageId, alter))) != null)
						break;
		}
		
		return content;
	}
}
