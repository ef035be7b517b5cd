/*
 * A cache that stores nothing: init and put do nothing and get always returns null, so every
 * lookup behaves as a miss.
 */
package com.bradera.cache;

import com.bradera.framework.cache.CacheException;
import com.bradera.framework.cache.CachePrototype;
import com.bradera.framework.config.Config;

public class NullCacheHelper implements CachePrototype {

	public void init(Config config) throws CacheException {
	}

	public Object get(String key) throws CacheException {
		return null;
	}

	public void put(String key, Object object, long ttl) 
			throws CacheException {
	}
}
