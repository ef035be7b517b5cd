/*
 * Describes a queue for AmqpMqConnection: its name, the declare flags and arguments used when its
 * channel is first created, a prefetch limit, and whether consumers auto-acknowledge.
 */
package com.bradera.mq.amqp;

import com.bradera.framework.mq.MqQueueConfig;

import java.util.Map;

public class AmqpMqQueueConfig implements MqQueueConfig {
    private String queueName;
    private boolean autoCreate = false;
    private boolean durable;
    private boolean exclusive;
    private boolean autoDelete;
    /**
     * May be null; passed unchanged to queueDeclare.
     */
    private Map<String, Object> arguments;
    /**
     * Passed to basicQos when the queue's channel is declared. With 1, the broker sends one
     * unacknowledged message at a time per consumer on that channel.
     */
    private int qos = 1;
    /**
     * Defaults to false, so consumers added with this config must ack each message through
     * AmqpMqHelper.ack.
     */
    private boolean autoAck;

    public AmqpMqQueueConfig() {
    }

    public AmqpMqQueueConfig(String queueName) {
        this.setQueueName(queueName);
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public boolean isAutoDelete() {
        return autoDelete;
    }

    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public boolean isAutoCreate() {
        return autoCreate;
    }

    public void setAutoCreate(boolean autoCreate) {
        this.autoCreate = autoCreate;
    }
}
