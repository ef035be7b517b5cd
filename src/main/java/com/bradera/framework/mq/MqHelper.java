/*
 * Message-queue operations on an MqConnection obtained from open: writing bytes or messages,
 * adding consumers by queue config and removing them by queue name, request-reply calls with an
 * optional timeout, acknowledging, closing a queue, and checking or purging one.
 */
package com.bradera.framework.mq;

public interface MqHelper {
	void write(MqConnection connection, String queueName, byte[] data) throws MqException;

	void write(MqConnection connection, String queueName, MqMessage message) throws MqException;

	void addConsumer(MqConnection connection, MqQueueConfig queueConfig, MqConsumer consumer) throws MqException;

	void removeConsumer(MqConnection connection, String queueName, MqConsumer consumer) throws MqException;

	MqMessage rpc(MqConnection connection, String queueName, byte[] data) throws MqException;

	/**
	 * Same call with a timeout; the three-argument forms leave the wait to the implementation.
	 */
	MqMessage rpc(MqConnection connection, String queueName, byte[] data, long timeout) throws MqException;

	MqMessage rpc(MqConnection connection, String queueName, MqMessage message) throws MqException;

	MqMessage rpc(MqConnection connection, String queueName, MqMessage message, long timeout) throws MqException;

	void terminateRpc(MqConnection connection, String queueName) throws MqException;

	void close(MqConnection connection) throws MqException;

	MqConnection open(MqConfig config) throws MqException;

	void ack(MqConnection connection, String queueName, MqMessage message) throws MqException;

	void closeQueue(MqConnection connection, String queueName) throws MqException;

	/**
	 * Unlike the rest, these two return a boolean and declare no MqException.
	 */
	boolean queueExists(MqConnection connection, String queueName);

	boolean queuePurge(MqConnection connection, String queueName);
}
