/*
 * Carries one AMQP message: the body bytes and, for deliveries, the envelope and properties set by
 * AmqpMqConsumer. AmqpMqHelper.ack reads the delivery tag from the envelope, and write sends the
 * properties when they are non-null.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.bradera.framework.mq.MqMessage;

public class AmqpMqMessage implements MqMessage {
    private byte[] body;
    private Envelope envelope;
    private AMQP.BasicProperties properties;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public AMQP.BasicProperties getProperties() {
        return properties;
    }

    public void setProperties(AMQP.BasicProperties properties) {
        this.properties = properties;
    }
}
