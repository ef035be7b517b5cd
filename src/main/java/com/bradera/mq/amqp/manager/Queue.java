package com.bradera.mq.amqp.manager;

/** a queue as the management API's /api/queues lists it. */
public class Queue {
	public String name;
	public String vhost;
	public boolean durable;
	public long messages;
	public long consumers;
}
