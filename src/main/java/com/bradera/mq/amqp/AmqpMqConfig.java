/*
 * Holds the settings AmqpMqHelper reads each time it builds a RabbitMQ connection: broker address
 * and credentials, timing values in milliseconds, optional listeners and logger, and whether
 * opening blocks. The startup thread keeps a reference to this object and reads it again on every
 * connect attempt, so later changes apply to the next attempt.
 */
package com.bradera.mq.amqp;

import com.bradera.framework.logger.Logger;
import com.bradera.framework.mq.MqConfig;

public class AmqpMqConfig implements MqConfig {
    private String host;
    /**
     * Always passed to the connection factory, even when zero, while host, user, password and
     * virtual host are applied only when non-null so the factory defaults stay in place.
     */
    private int port;
    private int managerPort = 55672;
    private String user;
    private String password;
    private String virtualHost;
    private AmqpShutdownListener shutdownListener; //If not null it will be called when RabbitMQ shuts down
    private AmqpReconnectListener reconnectListener; //If not null it will be called after reconnect
    /**
     * Milliseconds, narrowed with an int cast before it reaches the connection factory.
     */
    private long connectionTimeout = 20000; //20 sec
    /**
     * Milliseconds, used twice: as the client library's automatic recovery interval and as the
     * pause between connect attempts in the startup thread.
     */
    private long networkRecoveryInterval = 5000; //5 sec
    /**
     * Milliseconds, but the factory receives whole seconds by integer division: 30000 becomes 30,
     * and any value under 1000 becomes 0.
     */
    private long heartBeatInterval = 30000; //30 second
    /**
     * When null, the startup thread logs nothing about connect success or failure.
     */
    private Logger logger = null;
    /**
     * True makes AmqpMqHelper.open return at once and leave the first connect to a background
     * thread. False makes open try to connect itself and start the thread only if that attempt
     * fails.
     */
    private boolean nonBlockingStartup = true;


    /**
     * Only these five values are set here; every other setting keeps its field default.
     */
    public AmqpMqConfig(String host, int port, String user, String password, String virtualHost) {
        setHost(host);
        setPort(port);
        setUser(user);
        setPassword(password);
        setVirtualHost(virtualHost);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public AmqpShutdownListener getShutdownListener() {
        return shutdownListener;
    }

    public void setShutdownListener(AmqpShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    public AmqpReconnectListener getReconnectListener() {
        return reconnectListener;
    }

    public void setReconnectListener(AmqpReconnectListener reconnectListener) {
        this.reconnectListener = reconnectListener;
    }

    public int getManagerPort() {
        return managerPort;
    }

    public void setManagerPort(int managerPort) {
        this.managerPort = managerPort;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public long getNetworkRecoveryInterval() {
        return networkRecoveryInterval;
    }

    public void setNetworkRecoveryInterval(long networkRecoveryInterval) {
        this.networkRecoveryInterval = networkRecoveryInterval;
    }

    public long getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(long heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isNonBlockingStartup() {
        return nonBlockingStartup;
    }

    public void setNonBlockingStartup(boolean nonBlockingStartup) {
        this.nonBlockingStartup = nonBlockingStartup;
    }
}
