/*
 * Wraps one RabbitMQ connection and caches state per queue name: queue configs, one channel per
 * name, consumer tags, and the reply queue and reply consumer of an rpc in progress for each
 * target queue. The maps are created only when setConn receives a non-null connection, so the
 * other methods need setConn to have run first. close clears them and sets them to null, so a
 * closed instance needs a new setConn before reuse. AmqpMqHelper drives it: it makes sure a
 * connection exists, then asks for channels by queue name, adds and removes consumers, and records
 * rpc state here.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.bradera.framework.mq.MqConnection;
import com.bradera.framework.mq.MqConsumer;
import com.bradera.framework.mq.MqException;

import java.io.IOException;
import java.util.HashMap;

public class AmqpMqConnection implements ShutdownListener, MqConnection {
    private com.rabbitmq.client.Connection connection = null;   //AMQP connection
    private HashMap<String, AmqpMqQueueConfig> queueConfigs = null;
    /**
     * Keyed by queue name. One exception is the shared key rpc.reply, which getChannel uses for
     * generated reply queues that have no stored config.
     */
    private HashMap<String, Channel> channels = null;
    /**
     * Holds the tag that basicConsume returned for each consumer; removeConsumer uses it to
     * cancel. Adding the same consumer twice keeps only the latest tag.
     */
    private HashMap<MqConsumer, String> consumerTags = null;
    /**
     * Keyed by the rpc's target queue. A non-null entry marks an rpc on that queue as still in
     * progress.
     */
    private HashMap<String, String> rpcQueueNames = null;
    private HashMap<String, MqConsumer> rpcConsumers = null;
    private AmqpMqHelper.AmqpMqConnectionStartupThread startupThread = null;

    public AmqpMqConnection() {
    }

    /**
     * If the queue is not declared, it gets declared.
     * Adds a consumer to the given queue
     * @param amqpMqQueueConfig
     * @param consumer
     */
    public void addConsumer(AmqpMqQueueConfig amqpMqQueueConfig, MqConsumer consumer) throws MqException {
        // Stored before getChannel so that a channel created now is declared with this config. An
        // earlier config under the same name is replaced.
        String queueName = amqpMqQueueConfig.getQueueName();
        queueConfigs.put(queueName, amqpMqQueueConfig);

        // A channel already cached for this name is reused, so queue declaration and qos happen
        // only when the channel is first created.
        Channel channel = getChannel(queueName);
        try {
            // A consumer that already implements the RabbitMQ Consumer interface is passed
            // straight through; any other is wrapped so that deliveries reach MqConsumer.read.
            Consumer internallConsumer = ((consumer instanceof Consumer) ? (Consumer)consumer : new AmqpMqConsumer(consumer));
            String consumerTag = channel.basicConsume(queueName, amqpMqQueueConfig.isAutoAck(), internallConsumer);
            consumerTags.put(consumer, consumerTag);
        } catch(IOException ex) {
            throw new AmqpMqException(ex.fillInStackTrace());
        }
    }

    /**
     * Cancels the subscription. Whether or not the cancel succeeds, it drops the queue's config
     * and the consumer's tag. The cached channel stays open.
     */
    public void removeConsumer(String queueName, MqConsumer consumer) throws MqException {
        Channel channel = getChannel(queueName);
        String consumerTag = consumerTags.get(consumer);
        try {
            channel.basicCancel(consumerTag);
        } catch(IOException ex) {
            throw new AmqpMqException(ex.fillInStackTrace());
        } finally {
            try {
                queueConfigs.remove(queueName);
            } catch(Exception ex) {

            }
            try {
                consumerTags.remove(consumer);
            } catch(Exception ex) {

            }
        }
    }



    public String getRpcQueueName(String queueName) {
        return rpcQueueNames.get(queueName);
    }

    public void putRpcQueueName(String queueName, String rpcQueueName) {
        rpcQueueNames.put(queueName, rpcQueueName);
    }

    public void removeRpcQueueName(String queueName) {
        rpcQueueNames.remove(queueName);
    }

    public MqConsumer getRpcConsumer(String queueName) {
        return rpcConsumers.get(queueName);
    }

    public void putRpcConsumer(String queueName, MqConsumer consumer) {
        rpcConsumers.put(queueName, consumer);
    }

    public void removeRpcConsumer(String queueName) {
        rpcConsumers.remove(queueName);
    }

    /**
     * Closes and deletes an AMQP (rpc) queue.
     * @param queueName
     */
    public void closeRpcQueue(String queueName) {
        // The reply channel is cached under the generated reply queue name, because rpc stored a
        // config for that name before asking for its channel.
        String rpcQueueName = getRpcQueueName(queueName);
        Channel channel;
        if ( (channel = channels.get(rpcQueueName)) != null) {
            try {
                // Delete and close failures are ignored, so the channel entry below is always
                // removed.
                channel.queueDelete(rpcQueueName);
            } catch(Exception ex1) { }
            try {
                channel.close();
            } catch(Exception ex1) { }
        }
        channels.remove(rpcQueueName);
    }

    /**
     * Closes the queue's channel without deleting the queue and forgets its config, so the next
     * getChannel creates a new channel for it.
     */
    public void closeQueue(String queueName) {
        Channel channel;
        if ( (channel = channels.get(queueName)) != null) {
            try {
                channel.close();
            } catch(Exception ex1) { }
        }
        channels.remove(queueName);
        queueConfigs.remove(queueName);
    }

    /**
     * Looks if a certain channel is cached in the map, returns or creates a channel for the particular connection
     * @param queueName
     * @return
     */
    public Channel getChannel(String queueName) throws MqException {
        AmqpMqQueueConfig amqpMqQueueConfig;
        // A server-named reply queue with no stored config is looked up and cached under the
        // shared key rpc.reply, so such queues share one channel.
        if ( (amqpMqQueueConfig = queueConfigs.get(queueName)) == null && queueName.startsWith("amq.gen")) queueName = "rpc.reply";
        Channel channel;
        if ( (channel = channels.get(queueName)) != null) {
            return channel;
        }
        // Generated reply queues already exist on the server, so they get a plain channel, as do
        // names without a config. Only configured named queues are declared. Examples: orders with
        // a config is declared; amq.gen-x with a config gets a plain channel cached as amq.gen-x;
        // amq.gen-x without a config gets a plain channel cached as rpc.reply.
        if (amqpMqQueueConfig == null || queueName.startsWith("amq.gen") ) {
            channel = openChannel();
        } else {
            channel = declareChannel(amqpMqQueueConfig);
        }
        if (channel != null) channels.put(queueName, channel);
        return channel;
    }

    /**
     * Creates a new channel and declares the configured queue on it.
     * @param amqpMqQueueConfig
     * @return
     * @throws MqException
     */
    private Channel declareChannel(AmqpMqQueueConfig amqpMqQueueConfig) throws MqException {
        Channel channel = null;
        try {
            channel = connection.createChannel();
            // The declare fails if a queue with this name already exists with different flags. In
            // that case the channel is closed and the error is rethrown as AmqpMqException.
            channel.queueDeclare(amqpMqQueueConfig.getQueueName(), amqpMqQueueConfig.isDurable(), amqpMqQueueConfig.isExclusive(), amqpMqQueueConfig.isAutoDelete(), amqpMqQueueConfig.getArguments());
            // Limits unacknowledged deliveries on this channel to the configured qos, which is 1
            // by default.
            channel.basicQos(amqpMqQueueConfig.getQos());
        } catch(Exception ex) {
            try {
                channel.close();
            } catch (Exception ex1) { }
            throw new AmqpMqException(ex.fillInStackTrace());
        }
        return channel;
    }

    /**
     * Creates a new channel for a connection.
     * @return
     * @throws MqException
     */
    private Channel openChannel() throws MqException {
        try {
            return connection.createChannel();
        } catch(Exception ex) {
            Channel channel = null;
            try { channel.close(); } catch(Exception ex1) { }
            throw new AmqpMqException(ex.fillInStackTrace());
        }
    }

    /**
     * Closes every cached channel and then the connection, ignoring each failure, and sets the
     * maps to null.
     */
    public void close() throws MqException {
        try {
            for(String id : channels.keySet()) {
                try { channels.get(id).close(); } catch(Exception ex) { }
            }
        } catch(Exception ex) { }
        try { queueConfigs.clear(); } catch (Exception ex) { }
        try { channels.clear(); } catch (Exception ex) { }
        try { consumerTags.clear(); } catch (Exception ex) { }
        try { rpcQueueNames.clear(); } catch (Exception ex) { }
        try { rpcConsumers.clear(); } catch (Exception ex) { }

        queueConfigs = null;
        channels = null;
        consumerTags = null;
        rpcQueueNames = null;
        rpcConsumers = null;

        try {
            connection.close();
        } catch (Exception ex) { }
    }

    public com.rabbitmq.client.Connection getConn() {
        return connection;
    }

    /**
     * Registers this object as a shutdown listener and replaces every map with an empty one.
     * Calling it again drops cached channels, tags and rpc state without closing them. A null
     * connection leaves the maps as they were.
     */
    public void setConn(com.rabbitmq.client.Connection connection) {
        this.connection = connection;

        if (this.connection != null) {
            this.connection.addShutdownListener(this);

            queueConfigs = new HashMap<String, AmqpMqQueueConfig>();
            channels = new HashMap<String, Channel>();
            consumerTags = new HashMap<MqConsumer, String>();
            rpcQueueNames = new HashMap<String, String>();
            rpcConsumers = new HashMap<String, MqConsumer>();
        }
    }

    /**
     * Shutdown notifications are accepted and ignored; reconnecting is left to the automatic
     * recovery that AmqpMqHelper enables on the connection.
     */
    public void shutdownCompleted(ShutdownSignalException e) {
    }

    /**
     * Checks whether a queue exists or not. Creates a new channel in order to do prior to that.
     * @param queueName
     * @return
     */
    public boolean queueExists(String queueName) {
        Channel channel = null;
        try {
            // Uses a short-lived channel, because a failed passive declare makes the broker close
            // the channel it ran on. A missing queue, or any other error, returns false.
            channel = this.connection.createChannel();
            channel.queueDeclarePassive(queueName);
            return true;
        } catch (Exception ex1) {
        } finally {
            try { channel.close(); } catch (Exception ex1) { }
        }
        return false;
    }

    /**
     * Deletes the contents of a queue. Creates a new channel in order to do prior to that.
     * @param queueName
     * @return
     */
    public boolean queuePurge(String queueName) {
        Channel channel = null;
        try {
            channel = this.connection.createChannel();
            boolean queueExists = true;
            // The existence check comes first so that a missing queue returns false instead of
            // attempting a purge.
            try {
                channel.queueDeclarePassive(queueName);
            } catch(Exception ex) {
                queueExists = false;
            }
            if (queueExists) {
                channel.queuePurge(queueName);
            } else {
                return false;
            }
        } catch (Exception ex1) {
            return false;
        } finally {
            try { channel.close(); } catch (Exception ex1) { }
        }
        // Reached only when the queue existed and the purge did not throw.
        return true;
    }

    public AmqpMqHelper.AmqpMqConnectionStartupThread getStartupThread() {
        return startupThread;
    }

    /**
     * Set by AmqpMqHelper.open. ensureConnected calls its process method when no connection is
     * present yet.
     */
    public void setStartupThread(AmqpMqHelper.AmqpMqConnectionStartupThread startupThread) {
        this.startupThread = startupThread;
    }
}
