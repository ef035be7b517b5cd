package com.bradera.mq.amqp;

/**
 * Hook for work that needs a live connection, run once connecting succeeds.
 */
public interface AmqpReconnectListener {
	/**
		Called after the connection has been established.
	*/
	public void afterConnect();
}
