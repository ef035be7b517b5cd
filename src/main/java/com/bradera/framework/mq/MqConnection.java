/*
 * A message-queue connection; close may throw MqException.
 */
package com.bradera.framework.mq;

public interface MqConnection {
	void close() throws MqException;
}
