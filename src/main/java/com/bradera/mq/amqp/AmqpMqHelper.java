/*
 * Implements the framework's MqHelper operations over RabbitMQ by casting the generic connection,
 * config and message types to this package's AMQP classes. open creates an AmqpMqConnection and
 * either connects at once or leaves connecting to an AmqpMqConnectionStartupThread. Most
 * operations first call ensureConnected, which makes one connect attempt on the calling thread
 * when no connection exists. Publishing, acks and consumers then use channels cached per queue
 * name on the connection. rpc publishes with a server-named reply queue and a correlation id,
 * reads the answer from a reply consumer, and calls terminateRpc afterwards in every case.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;
import com.bradera.framework.logger.Logger;
import com.bradera.framework.mq.MqConfig;
import com.bradera.framework.mq.MqConnection;
import com.bradera.framework.mq.MqConsumer;
import com.bradera.framework.mq.MqException;
import com.bradera.framework.mq.MqHelper;
import com.bradera.framework.mq.MqMessage;
import com.bradera.framework.mq.MqQueueConfig;

import java.io.IOException;
import java.util.UUID;

public class AmqpMqHelper implements MqHelper {

    /**
     * Writes data into a particular queue
     * @param connection
     * @param queueName
     * @param data byte array which will be stored into the queue
     */
    public void write(MqConnection connection, String queueName, byte[] data) throws MqException {
        // Wraps raw bytes in a message that has no properties.
        AmqpMqMessage message;
        (message = new AmqpMqMessage()).setBody(data);
        this.write(connection, queueName, (MqMessage)message);
    }

    public void write(MqConnection connection, String queueName, MqMessage message) throws MqException {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection) connection;
        AmqpMqMessage amqpMqMessage = (AmqpMqMessage)message;
        ensureConnected(amqpMqConnection);

        // On first use, a queue with a stored config is declared; any other name gets a plain
        // channel.
        Channel channel = amqpMqConnection.getChannel(queueName);

        try {
            // The default exchange routes by queue name. Null properties publish the message with
            // no AMQP properties.
            channel.basicPublish("", queueName, amqpMqMessage.getProperties() != null ? amqpMqMessage.getProperties() : null, amqpMqMessage.getBody());
        } catch (Exception ex) {
            throw new AmqpMqException(ex.fillInStackTrace());
        }
    }


    /**
     * Adds a consumer to a particular queue. If it is not declared it gets declared.
     * @param amqpMqQueueConfig
     * @param consumer
     */
    public void addConsumer(MqConnection connection, MqQueueConfig amqpMqQueueConfig, MqConsumer consumer) throws MqException {
        ensureConnected((AmqpMqConnection)connection);
        ((AmqpMqConnection)connection).addConsumer((AmqpMqQueueConfig)amqpMqQueueConfig, consumer);
    }

    public void removeConsumer(MqConnection connection, String queueName, MqConsumer consumer) throws MqException {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        amqpMqConnection.removeConsumer(queueName, consumer);
    }


    public MqMessage rpc(MqConnection connection, String queueName, byte[] data) throws MqException {
        return rpc(connection, queueName, data, 0);
    }

    public MqMessage rpc(MqConnection connection, String queueName, byte[] data, long timeout) throws MqException {
        AmqpMqMessage message;
        (message = new AmqpMqMessage()).setBody(data);
        return this.rpc(connection, queueName, (MqMessage)message, timeout);
    }

    public MqMessage rpc(MqConnection connection, String queueName, MqMessage message) throws MqException {
        return rpc(connection, queueName, message, 0);
    }

    /**
     * Publishes the message with a temporary reply queue and waits for the answer.
     * @param connection
     * @param queueName
     * @param message
     * @param timeout
     * @return
     * @throws MqException
     */
    public MqMessage rpc(MqConnection connection, String queueName, MqMessage message, long timeout) throws MqException {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        AmqpMqMessage amqpMqMessage = (AmqpMqMessage)message;
        ensureConnected(amqpMqConnection);

        // Only one rpc per target queue can run at a time on a connection. A stored reply queue
        // name means an earlier call has not reached terminateRpc yet.
        if (amqpMqConnection.getRpcQueueName(queueName) != null) {
            throw new AmqpMqException("Last rpc queue not yet terminated!");
        }

        try {
            // The reply queue is declared on the target queue's channel, and the same channel
            // publishes the request.
            Channel channel = amqpMqConnection.getChannel(queueName);
            // The parameterless declare creates a server-named, exclusive, auto-delete queue. Its
            // name starts with amq.gen, which getChannel relies on.
            String replyQueueName = channel.queueDeclare().getQueue();
            String corrId = UUID.randomUUID().toString();

            AMQP.BasicProperties props = new AMQP.BasicProperties
                    .Builder()
                    .correlationId(corrId)
                    .replyTo(replyQueueName)
                    .build();

            RpcMqConsumer rpcMqConsumer = new RpcMqConsumer();
            AmqpMqQueueConfig amqpMqQueueConfig;
            (amqpMqQueueConfig = new AmqpMqQueueConfig()).setQueueName(replyQueueName);
            amqpMqQueueConfig.setAutoAck(true);
            amqpMqConnection.addConsumer(amqpMqQueueConfig, rpcMqConsumer);
            // Recorded before publishing so that terminateRpc can find and cancel the reply
            // consumer even if the publish or the wait throws.
            amqpMqConnection.putRpcQueueName(queueName, replyQueueName);
            amqpMqConnection.putRpcConsumer(queueName, rpcMqConsumer);

            channel.basicPublish("", queueName, props, amqpMqMessage.getBody());
            // The reply comes from RpcMqConsumer.getMessage, called with the caller's timeout, and
            // is cast to AmqpMqMessage.
            amqpMqMessage = (AmqpMqMessage)rpcMqConsumer.getMessage(timeout);
            return amqpMqMessage;
        } catch(Exception ex) {
            throw new AmqpMqException(ex.fillInStackTrace());
        } finally {
            // Runs on success and on failure, so the in-progress mark is cleared and the next rpc
            // on this queue is allowed. Its own errors are swallowed so they do not replace the
            // result or the original exception.
            try {
                this.terminateRpc(connection, queueName);
            } catch (Exception ex) { }
        }
    }

    /**
     * If a rpc is in progress this consumer gets removed and stops the waiting to the timeout.
     * If there is no rpc in this queue it only deletes the internal structures in the connection.
     * @param connection
     * @param queueName
     */
    public void terminateRpc(MqConnection connection, String queueName) throws MqException {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;

        // Read before ensureConnected. Null means no rpc is registered for this queue, so only the
        // cleanup below runs.
        String rpcQueueName = amqpMqConnection.getRpcQueueName(queueName);
        ensureConnected(amqpMqConnection);

        try {
            if (rpcQueueName != null) {
                MqConsumer rpcMqConsumer = amqpMqConnection.getRpcConsumer(queueName);
                if (rpcMqConsumer != null) amqpMqConnection.removeConsumer(rpcQueueName, rpcMqConsumer); //close consumer
            }
        } finally {
            // Each step runs even if cancelling the consumer threw. closeRpcQueue must come before
            // removeRpcQueueName because it looks up the reply queue name from that entry.
            try { amqpMqConnection.closeRpcQueue(queueName); } catch (Exception ex) { }
            try { amqpMqConnection.removeRpcQueueName(queueName); } catch (Exception ex) { }
            try { amqpMqConnection.removeRpcConsumer(queueName); } catch (Exception ex) { }
        }
    }

    /**
     * Closes and disconnects the AMQP connection from the MQ server
     * @param connection
     */
    public void close(MqConnection connection) throws MqException {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        amqpMqConnection.close();
    }

    /**
     * Builds the connection from the config. The cast holds because automatic recovery is enabled
     * on the factory, so the library returns an auto-recovering connection.
     */
    private AutorecoveringConnection createConnection(final AmqpMqConfig config) throws IOException {
        ConnectionFactory f = new ConnectionFactory();
        if(config.getUser() != null) f.setUsername(config.getUser());
        if(config.getPassword() != null) f.setPassword(config.getPassword());
        if(config.getHost() != null) f.setHost(config.getHost());
        if(config.getVirtualHost() != null) f.setVirtualHost(config.getVirtualHost());
        f.setPort(config.getPort());
        // Topology recovery declares queues and consumers again after a network failure, so
        // existing subscriptions come back after a reconnect.
        f.setAutomaticRecoveryEnabled(true);
        f.setTopologyRecoveryEnabled(true);
        f.setConnectionTimeout((int)config.getConnectionTimeout());
        // The heartbeat is configured in milliseconds, but the factory takes seconds: 30000 / 1000
        // = 30.
        f.setRequestedHeartbeat((int)(config.getHeartBeatInterval() / 1000));
        f.setNetworkRecoveryInterval((int)config.getNetworkRecoveryInterval());
        AutorecoveringConnection conn = (AutorecoveringConnection)f.newConnection();
        if(config.getShutdownListener() != null)
            conn.addShutdownListener(config.getShutdownListener());
        // The library calls this after each successful automatic recovery. The reconnect listener
        // is read from the config at that moment, not when the connection is created.
        conn.addRecoveryListener(new RecoveryListener() {
            @Override
            public final void handleRecovery(Recoverable recoverable) {
                System.out.println("Success recovery MQ Connection");
                if (config.getReconnectListener() != null) config.getReconnectListener().afterConnect();
            }
        });
        return conn;
    }

    /**
     * Creates a new AMQP connection
     * @param mqConfig
     * @return
     */
    @Override
    public AmqpMqConnection open(MqConfig mqConfig) throws MqException {
        AutorecoveringConnection conn = null;
        AmqpMqConnection amqpMqConnection = new AmqpMqConnection();
        AmqpMqConfig config = (AmqpMqConfig)mqConfig;

        // Blocking mode makes one direct attempt. On failure the background thread keeps retrying,
        // and open still returns the unconnected wrapper instead of throwing.
        if (!config.isNonBlockingStartup()) {
            try {
                conn = createConnection(config);
                amqpMqConnection.setConn(conn);
            } catch (Exception ex) {
                try { conn.close(); } catch (Exception ex1) {}
                amqpMqConnection.setConn(null);
                amqpMqConnection.setStartupThread(new AmqpMqConnectionStartupThread(amqpMqConnection, config, this));
                amqpMqConnection.getStartupThread().start();
            }
        }  else {
            // Non-blocking mode returns before any attempt; a caller can still get a connection on
            // demand through ensureConnected.
            amqpMqConnection.setStartupThread(new AmqpMqConnectionStartupThread(amqpMqConnection, config, this));
            amqpMqConnection.getStartupThread().start();
        }

        return amqpMqConnection;
    }

    /**
     * Makes sure the connection to the MQ server exists; if not, tries once to connect
     * through the startup thread.
     */
    private static void ensureConnected(AmqpMqConnection amqpMqConnection) {
        // Returns at once when connected. Otherwise it runs one attempt on the calling thread, and
        // if that fails nothing is reported and the connection stays null.
        if (amqpMqConnection.getConn() != null) {
            return;
        }
        amqpMqConnection.getStartupThread().process();
    }

    /**
     * Retries connecting until it succeeds. process is shared with ensureConnected and is
     * synchronized, so two attempts never overlap and a waiting caller sees the connection the
     * first attempt made.
     */
    public static class AmqpMqConnectionStartupThread extends Thread {
        private AmqpMqHelper helper = null;
        private AmqpMqConnection mqConnection = null;
        private AmqpMqConfig config = null;
        private boolean running = false;

        public AmqpMqConnectionStartupThread(AmqpMqConnection amqpMqConnection, AmqpMqConfig config, AmqpMqHelper helper) {
            this.mqConnection = amqpMqConnection;
            this.config = config;
            this.helper = helper;
            this.running = true;
        }

        public synchronized void process() {
            // Checked again inside the lock, so a caller that waited behind a successful attempt
            // does not open a second connection.
            if (mqConnection.getConn() != null) {
                return;
            }
            AutorecoveringConnection conn = null;
            try {
                conn = helper.createConnection(config);
                mqConnection.setConn(conn);
                if (config.getLogger() != null) {
                    config.getLogger().log(Logger.Level.DEBUG, this.getClass().getSimpleName(), "Connect to MQ Success");
                }
            } catch (Exception ex) {
                try { conn.close(); } catch (Exception ex1) {}
                mqConnection.setConn(null);
                if (config.getLogger() != null) {
                    config.getLogger().log(Logger.Level.DEBUG, this.getClass().getSimpleName(), "Connect to MQ Error", ex);
                }
            }
        }

        @Override
        public void run() {
            while(true) {
                // In blocking mode open has just failed once, so the first retry waits one
                // interval. In non-blocking mode the first attempt is immediate and the wait
                // follows each failure. With 5000 ms, blocking tries at about 5 s, 10 s and so on;
                // non-blocking at 0 s, 5 s, 10 s.
                if (!config.isNonBlockingStartup()) {
                    try {
                        Thread.sleep(config.getNetworkRecoveryInterval());
                    } catch(Exception ex) {

                    }
                }
                process();
                // The thread stops for good once a connection exists. Later outages are left to
                // the library's automatic recovery, not to this thread.
                if (mqConnection.getConn() != null) {
                    running = false;
                    break;
                }
                if (config.isNonBlockingStartup()) {
                    try {
                        Thread.sleep(config.getNetworkRecoveryInterval());
                    } catch(Exception ex) {

                    }
                }
                // running is cleared only by a successful attempt above and by finalize.
                if (!running) break;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            this.running = false;
            super.finalize();
        }
    }

    /**
     * AMQP ack
     * @param connection
     * @param queueName
     * @param message
     * @throws MqException
     */
    public void ack(MqConnection connection, String queueName, MqMessage message) throws MqException {
        AmqpMqMessage amqpMqMessage = (AmqpMqMessage)message;
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        ensureConnected(amqpMqConnection);

        try {
            Channel channel = amqpMqConnection.getChannel(queueName);
            // Acks one delivery, not multiple. Delivery tags are scoped to the channel that
            // delivered them, so the message must have arrived on this queue's cached channel.
            channel.basicAck(amqpMqMessage.getEnvelope().getDeliveryTag(), false);
        } catch (Exception ex) {
            throw new AmqpMqException(ex.fillInStackTrace());
        }
    }

    /**
     * Closes a particular AMQP queue
     * @param connection
     * @param queueName
     * @throws MqException
     */
    public void closeQueue(MqConnection connection, String queueName) throws MqException {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        ensureConnected(amqpMqConnection);

        amqpMqConnection.closeQueue(queueName);
    }

    /**
     * AMQP queueExists
     * @param queueName
     * @return
     */
    public boolean queueExists(MqConnection connection, String queueName) {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        ensureConnected(amqpMqConnection);

        return amqpMqConnection.queueExists(queueName);
    }

    /**
     * AMQP queuePurge
     * @param queueName
     * @return
     */
    public boolean queuePurge(MqConnection connection, String queueName) {
        AmqpMqConnection amqpMqConnection = (AmqpMqConnection)connection;
        ensureConnected(amqpMqConnection);

        return amqpMqConnection.queuePurge(queueName);
    }
}
