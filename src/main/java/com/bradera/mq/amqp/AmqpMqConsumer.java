/*
 * Adapts an MqConsumer to the RabbitMQ Consumer callback interface. Each delivery is copied into a
 * new AmqpMqMessage and passed to MqConsumer.read; cancel, consume-ok, recover and shutdown
 * callbacks are ignored.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.bradera.framework.mq.MqConsumer;

import java.io.IOException;

public class AmqpMqConsumer implements Consumer {
    private MqConsumer consumer = null;

    /**
     * Wraps a consumer to the RabbitMQ Consumer class
     * @param consumer
     */
    public AmqpMqConsumer(MqConsumer consumer) {
        this.consumer = consumer;
    }

    public void handleCancel(String consumerTag) throws IOException {
    }

    public void handleCancelOk(String consumerTag) {
    }

    public void handleConsumeOk(String consumerTag) {
    }

    /**
     * The envelope is kept with the body and properties because AmqpMqHelper.ack later needs its
     * delivery tag.
     */
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        AmqpMqMessage message;
        (message = new AmqpMqMessage()).setEnvelope(envelope);
        message.setProperties(properties);
        message.setBody(body);
        this.consumer.read(message);
    }

    public void handleRecoverOk(String consumerTag) {
    }

    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
    }
}
