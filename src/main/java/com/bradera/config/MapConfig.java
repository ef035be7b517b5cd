/*
 * In-memory configuration held in a HashMap that keeps each value as the object passed to set.
 * Getters read the value's toString() form, and typed getters parse that text and return the
 * default on failure. load() and save() only print a message, and Section arguments are ignored
 * without notice.
 */
package com.bradera.config;

import com.bradera.framework.config.Config;
import com.bradera.framework.config.ConfigException;
import com.bradera.framework.config.Section;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapConfig implements Config {
	/**
	 * Values keep their original type and get(key) converts them with toString. For example,
	 * set("n", 7) followed by get("n", 0) parses "7" and returns 7.
	 */
	protected Map<String, Object> map = new HashMap<String, Object>();
	
	public void load() throws ConfigException {
		System.out.println(getClass().getSimpleName()+": save() not yet implemented");
	}
	
	public void save() throws ConfigException {
		System.out.println(getClass().getSimpleName()+": save() not yet implemented");
	}
	
	@Override
	public String get(String key) {
		final Object value = map.get(key);
		// A key mapped to null and an absent key both read as null.
		return value == null ? null : value.toString();
	}

	@Override
	public String get(String key, String defaultValue) {
		final String resultValue = get(key);
		if(resultValue == null) {
			return defaultValue;
		} else {
			return resultValue;
		}
	}

	@Override
	public void set(String key, String value) {
		map.put(key, value);
	}

	public Double get(String key, Double defaultValue) {
		try {
			return Double.parseDouble(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}

	public void set(String key, Double value) {
		map.put(key, value);
	}

	@Override
	public Integer get(String key, Integer defaultValue) {
		try {
			// A stored Double such as 2.5 reads as "2.5", which parseInt rejects, so this returns
			// defaultValue.
			return Integer.parseInt(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}
	
	public void set(String key, Integer value) {
		map.put(key, value);
	}

	public Long get(String key, Long defaultValue) {
		try {
			return Long.parseLong(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}

	public void set(String key, Long value) {
		map.put(key, value);
	}
	
	public String get(Section section, String key) {
		return get(key);
	}

	public String get(Section section, String key, String defaultValue) {
		return get(key, defaultValue);
	}

	/**
	 * Section setters store under the bare key, so the same key in two sections overwrites a
	 * single entry.
	 */
	public void set(Section section, String key, String value) {
		set(key, value);
	}

	public Double get(Section section, String key, Double defaultValue) {
		return get(key, defaultValue);
	}

	public void set(Section section, String key, Double value) {
		set(key, value);
	}

	public Integer get(Section section, String key, Integer defaultValue) {
		return get(key, defaultValue);
	}
	
	public void set(Section section, String key, Integer value) {
		set(key, value);		
	}

	public Long get(Section section, String key, Long defaultValue) {
		return get(key, defaultValue);
	}

	public void set(Section section, String key, Long value) {
		set(key, value);
	}

	/**
	 * No sections exist here, so callers get null, not an empty list.
	 */
	public List<Section> getSections() {
		return null;
	}
}
