/*
 * Marker interface adding nothing to the RabbitMQ client's ShutdownListener contract.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.ShutdownListener;

public interface AmqpShutdownListener extends ShutdownListener {
}
