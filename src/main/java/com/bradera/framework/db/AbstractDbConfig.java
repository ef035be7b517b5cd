/*
 * Keeps database settings as string attributes in a map; setting a name again replaces its value.
 */
package com.bradera.framework.db;

import java.util.HashMap;
import java.util.Map;

/** database settings held as named string attributes. */
public abstract class AbstractDbConfig implements DbConfig {
	private Map<String, String> attributes = new HashMap<String, String>();

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttibuteValue(String name) {
		return attributes.get(name);
	}

	/**
	 * Returns the map itself, so changes made through it change this config.
	 */
	public Map getAttributes() {
		return attributes;
	}
}
