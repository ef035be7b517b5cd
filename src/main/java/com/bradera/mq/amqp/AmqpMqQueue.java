/*
 * Groups a queue's config with the channel and QueueingConsumer used to read it. close closes the
 * channel, ignoring any failure, and clears the consumer reference but leaves the config and
 * channel fields set.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;
import com.bradera.framework.mq.MqException;
import com.bradera.framework.mq.MqQueue;

public class AmqpMqQueue implements MqQueue {
    private AmqpMqQueueConfig config;
    private Channel channel;
    private QueueingConsumer consumer;

    public void close() throws MqException {
        try {
            channel.close();
        } catch(Exception ex) { }
        consumer = null;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public QueueingConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(QueueingConsumer consumer) {
        this.consumer = consumer;
    }

    public AmqpMqQueueConfig getConfig() {
        return config;
    }

    public void setConfig(AmqpMqQueueConfig config) {
        this.config = config;
    }
}
