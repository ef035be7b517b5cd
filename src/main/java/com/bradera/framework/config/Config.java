/*
 * Reads and sets string settings by key, with text or integer defaults.
 */
package com.bradera.framework.config;

public interface Config {
	String get(String key);

	String get(String key, String defaultValue);

	void set(String key, String value);

	Integer get(String key, Integer defaultValue);
}
