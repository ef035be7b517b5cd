/*
 * Marker type with no methods, passed to openPool for pool settings.
 */
package com.bradera.framework.db;

public interface DbPoolConfig {
}
