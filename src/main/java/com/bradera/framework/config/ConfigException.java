/*
 * Checked configuration failure that only wraps its cause.
 */
package com.bradera.framework.config;

public class ConfigException extends Exception {
	public ConfigException(Throwable cause) {
		super(cause);
	}
}
