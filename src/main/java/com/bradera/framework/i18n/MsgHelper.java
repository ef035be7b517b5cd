/*
 * Message text keyed by function id, message id and language, over a pool with the select, insert
 * and update SQL passed to init. get and mapId read, the two add forms write, one of them with a
 * forceReplace flag, and translateObject applies text to an object.
 */
package com.bradera.framework.i18n;

import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbException;

public interface MsgHelper {
	void init(DbConnectionPool connectionPool, String selectSql, String insertSql, String updateSql) throws MessageException;

	void translateObject(String functionId, MessagePrototype message, boolean addTranslation, String destinationLanguage);

	void translateObject(String functionId, Object des, String msgPrefix, boolean addTranslation, String srcLanguage, String desLanguage);

	boolean isReady();

	String mapId(String functionId, String messageId, String languageType);

	void add(String functionId, String messageId, String languageType, String content) throws DbException;

	void add(String functionId, String messageId, String languageType, String content, boolean forceReplace) throws DbException;

	String get(String functionId, String messageId, String languageType);
}
