/*
 * Writes tagged messages at five levels, by a method per level or by log with a Level and an
 * optional Throwable.
 */
package com.bradera.framework.logger;

public interface Logger {
	enum Level { TRACE, DEBUG, INFO, WARNING, ERROR }

	void trace(String tag, String message);

	void debug(String tag, String message);

	void info(String tag, String message);

	void warning(String tag, String message);

	void error(String tag, String message);

	void log(Level level, String tag, String message);

	void log(Level level, String tag, String message, Throwable throwable);
}
