/*
 * Checked cache failure carrying neither message nor cause.
 */
package com.bradera.framework.cache;

public class CacheException extends Exception {
}
