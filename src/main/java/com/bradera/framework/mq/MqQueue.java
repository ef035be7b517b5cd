/*
 * A queue handle whose only operation is close.
 */
package com.bradera.framework.mq;

public interface MqQueue {
	void close() throws MqException;
}
