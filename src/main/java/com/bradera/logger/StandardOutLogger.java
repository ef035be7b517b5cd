/*
 * each level method hands its level to the three-argument log, which passes a null throwable on to
 * the four-argument log; so every call prints level, bracketed tag and message on one line, with a
 * stack trace only when a throwable is given.
 */
package com.bradera.logger;

import com.bradera.framework.logger.Logger;

/** writes one line a call on standard out. */
public class StandardOutLogger implements Logger {
	public void trace(String tag, String message) {
		log(Level.TRACE, tag, message);
	}

	public void debug(String tag, String message) {
		log(Level.DEBUG, tag, message);
	}

	public void info(String tag, String message) {
		log(Level.INFO, tag, message);
	}

	public void warning(String tag, String message) {
		log(Level.WARNING, tag, message);
	}

	public void error(String tag, String message) {
		log(Level.ERROR, tag, message);
	}

	public void log(Level level, String tag, String message) {
		log(level, tag, message, null);
	}

	public void log(Level level, String tag, String message, Throwable throwable) {
		System.out.println(level + " [" + tag + "] " + message);
		if (throwable != null) {
			// the trace goes to the same stream as the line above, so it follows that line in
			// order.
			throwable.printStackTrace(System.out);
		}
	}
}
