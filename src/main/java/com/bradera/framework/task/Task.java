/*
 * What a task gives the code it runs: its logger, a database pool and its options by key.
 */
package com.bradera.framework.task;

import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.logger.Logger;

import java.util.Map;

public interface Task {
	Logger getLogger();

	void setLogger(Logger logger);

	DbConnectionPool getDbConnPool();

	Map<String, Option> getOptions();

	Object getOption(String key);
}
