/*
 * Adapts the framework Logger to a named log4j logger: each level method and both log overloads
 * call write directly, which builds the line, maps the level and passes any Throwable on.
 */
package com.bradera.logger;

import com.bradera.framework.logger.Logger;
import com.bradera.util.DefaultClsHelper;

/** writes through the log4j logger of a name. */
public class Log4JLogger implements Logger {
	private org.apache.log4j.Logger logger;
	private boolean showCaller;
	/**
	 * Supplies the caller text only when showCaller is set.
	 */
	private DefaultClsHelper clsHelper = new DefaultClsHelper();

	public Log4JLogger(String name, boolean showCaller) {
		this.logger = org.apache.log4j.Logger.getLogger(name);
		this.showCaller = showCaller;
	}

	public void trace(String tag, String message) {
		write(Level.TRACE, tag, message, null);
	}

	public void debug(String tag, String message) {
		write(Level.DEBUG, tag, message, null);
	}

	public void info(String tag, String message) {
		write(Level.INFO, tag, message, null);
	}

	public void warning(String tag, String message) {
		write(Level.WARNING, tag, message, null);
	}

	public void error(String tag, String message) {
		write(Level.ERROR, tag, message, null);
	}

	public void log(Level level, String tag, String message) {
		write(level, tag, message, null);
	}

	public void log(Level level, String tag, String message, Throwable throwable) {
		write(level, tag, message, throwable);
	}

	/** one frame inside the logger, so the caller stands at stack frame 4. */
	private void write(Level level, String tag, String message, Throwable throwable) {
		// With showCaller off, tag "ADMIN" and message "login x" give "[ADMIN] login x"; with it
		// on, the caller text and a space come first.
		String line = (showCaller ? clsHelper.getLastCallingClassMethodName() + " " : "") + "[" + tag + "] " + message;
		// log4j calls this level WARN, so WARNING is mapped by hand; the other names go to toLevel
		// as they are.
		org.apache.log4j.Level log4jLevel = level == Level.WARNING ? org.apache.log4j.Level.WARN : org.apache.log4j.Level.toLevel(level.name());
		logger.log(log4jLevel, line, throwable);
	}
}
