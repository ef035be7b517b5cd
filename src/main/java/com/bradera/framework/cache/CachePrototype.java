/*
 * Configured cache whose objects are stored by string key with a time to live.
 */
package com.bradera.framework.cache;

import com.bradera.framework.config.Config;

public interface CachePrototype {
	void init(Config config) throws CacheException;

	Object get(String key) throws CacheException;

	void put(String key, Object object, long ttl) throws CacheException;
}
