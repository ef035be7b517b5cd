/*
 * Tests the AMQP message helper against a live broker. Each test instance uses a queue name with a
 * random UUID and collects deliveries into a blocking queue through one consumer. The tests check
 * ordered delivery with blocking and non-blocking startup, acks, removing a consumer, RPC timeout
 * and reply, exists, purge and closeQueue, and listing queues through the management API. @After
 * closes conn unless the test already closed it and set conn to null.
 */
package com.bradera.mq.amqp;

import static org.junit.Assert.*;

import com.bradera.framework.mq.MqConnection;
import com.bradera.framework.mq.MqConsumer;
import com.bradera.framework.mq.MqException;
import com.bradera.framework.mq.MqHelper;
import com.bradera.helper.DefaultHelperFactory;
import com.bradera.mq.amqp.manager.AmqpMqManager;
import com.bradera.mq.amqp.manager.Queue;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

/** needs a RabbitMQ broker with the management plugin (started by .ci/run); set -Dmq.host, mq.port, mq.managerPort, mq.user, mq.password. */
public class AmqpMqHelperTest {
	static final String HOST = System.getProperty("mq.host", "localhost"), USER = System.getProperty("mq.user", "guest"), PWD = System.getProperty("mq.password", "guest");
	static final int PORT = Integer.getInteger("mq.port", 5672), MPORT = Integer.getInteger("mq.managerPort", 15672);

	final MqHelper mq = new DefaultHelperFactory().getMqHelper();
	/**
	 * JUnit creates a new instance for each test, so every test and every run gets its own queue
	 * name.
	 */
	final String q = "amqp-test-" + UUID.randomUUID();
	final BlockingQueue<AmqpMqMessage> got = new LinkedBlockingQueue<AmqpMqMessage>();
	/**
	 * The consumer only records each message; next and the direct polls take them out in arrival
	 * order.
	 */
	final MqConsumer consumer = m -> got.add((AmqpMqMessage) m);
	MqConnection conn;

	static AmqpMqConfig config(boolean nonBlocking) {
		AmqpMqConfig c = new AmqpMqConfig(HOST, PORT, USER, PWD, "/");
		c.setNonBlockingStartup(nonBlocking);
		// The management port is used by AmqpMqManager.listQueues.
		c.setManagerPort(MPORT);
		return c;
	}

	MqConnection open(boolean nonBlocking) throws MqException {
		return conn = mq.open(config(nonBlocking));
	}

	/** the broker drops test queues a minute after their last use */
	static AmqpMqQueueConfig queue(String name, boolean autoAck) {
		AmqpMqQueueConfig c = new AmqpMqQueueConfig(name);
		c.setAutoAck(autoAck);
		// x-expires is in milliseconds, so 60000 is one minute.
		c.setArguments(Collections.<String, Object>singletonMap("x-expires", 60000));
		return c;
	}

	String next() throws InterruptedException {
		AmqpMqMessage m = got.poll(5, TimeUnit.SECONDS);
		// Returns null after 5 s without a message. The body is decoded with the default charset,
		// the same one the writes use in getBytes().
		return m == null ? null : new String(m.getBody());
	}

	/** ready messages in the queue, polled until it is {@code want} or 5 s pass */
	int count(String name, int want) throws Exception {
		Channel ch = ((AmqpMqConnection) conn).getConn().createChannel();
		try {
			int n = 0;
			// queueDeclarePassive reads the ready count without creating the queue. The loop
			// re-reads every 50 ms until the count equals want or 5 s pass, and returns the last
			// count so a failed assert shows the real number.
			for (long end = System.currentTimeMillis() + 5000; (n = ch.queueDeclarePassive(name).getMessageCount()) != want && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			return n;
		} finally {
			ch.close();
		}
	}

	@After
	public void close() throws MqException {
		if (conn != null)
			mq.close(conn);
	}

	@Test
	public void blockingAndNonBlockingOpenDeliverMessagesInOrder() throws Exception {
		for (boolean nonBlocking : new boolean[] { false, true }) {
			open(nonBlocking);
			// The name gets "false" or "true" appended, so the two passes use separate queues.
			String name = q + nonBlocking;
			mq.addConsumer(conn, queue(name, true), consumer);
			mq.write(conn, name, "one".getBytes());
			mq.write(conn, name, "two".getBytes());
			assertEquals("one", next());
			assertEquals("two", next());
			// Closes each pass's connection inside the loop; conn is set to null afterwards so
			// @After does not close it again.
			mq.close(conn);
		}
		conn = null;
	}

	@Test
	public void ackedMessageIsNotRedelivered() throws Exception {
		open(false);
		mq.addConsumer(conn, queue(q, false), consumer);
		mq.write(conn, q, "x".getBytes());
		// With autoAck off, the explicit ack must reach the broker before close; otherwise AMQP
		// would return the message to the queue, and the new connection would count 1.
		mq.ack(conn, q, got.poll(5, TimeUnit.SECONDS));
		mq.close(conn);
		open(false);
		assertEquals(0, count(q, 0));
	}

	@Test
	public void removeConsumerStopsDelivery() throws Exception {
		open(false);
		mq.addConsumer(conn, queue(q, true), consumer);
		mq.write(conn, q, "a".getBytes());
		assertEquals("a", next());
		mq.removeConsumer(conn, q, consumer);
		mq.write(conn, q, "b".getBytes());
		// After removal, "b" stays in the queue and the consumer gets nothing within 300 ms.
		assertEquals(1, count(q, 1));
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void rpcTimesOutWithoutResponderThenGetsTheAnswer() throws Exception {
		open(false);
		long t = System.currentTimeMillis();
		try {
			// Nothing consumes q yet, so the 500 ms rpc must fail with an RpcTimeoutException
			// cause. It must fail after at least 500 ms and before 3 s.
			mq.rpc(conn, q, "ping".getBytes(), 500);
			fail("no responder, yet rpc returned");
		} catch (AmqpMqException ex) {
			assertTrue(ex.getCause() instanceof RpcTimeoutException);
		}
		t = System.currentTimeMillis() - t;
		assertTrue("timed out after " + t + " ms", t >= 500 && t < 3000);
		MqConnection server = mq.open(config(false));
		try {
			// The responder on a second connection replies "re:" plus the body to the replyTo
			// queue with the request's correlation id; rpc needs both to match the answer to the
			// request.
			mq.addConsumer(server, queue(q, true), m -> {
				AMQP.BasicProperties p = ((AmqpMqMessage) m).getProperties();
				AmqpMqMessage r = new AmqpMqMessage();
				r.setBody(("re:" + new String(((AmqpMqMessage) m).getBody())).getBytes());
				r.setProperties(new AMQP.BasicProperties.Builder().correlationId(p.getCorrelationId()).build());
				try {
					mq.write(server, p.getReplyTo(), r);
				} catch (MqException ex) {
					// The MqException is wrapped in an IOException, the checked type this consumer
					// lambda throws.
					throw new java.io.IOException(ex);
				}
			});
			assertEquals("re:ping", new String(((AmqpMqMessage) mq.rpc(conn, q, "ping".getBytes(), 5000)).getBody()));
		} finally {
			mq.close(server);
		}
	}

	@Test
	public void queueExistsPurgeAndClose() throws Exception {
		open(false);
		mq.addConsumer(conn, queue(q, true), consumer);
		// Adding and then removing a consumer declares the queue but leaves nothing consuming it,
		// so messages stay ready.
		mq.removeConsumer(conn, q, consumer);
		assertTrue(mq.queueExists(conn, q));
		assertFalse(mq.queueExists(conn, q + "-unknown"));
		mq.write(conn, q, "a".getBytes());
		mq.write(conn, q, "b".getBytes());
		assertEquals(2, count(q, 2));
		// purge returns true for an existing queue and false for an unknown one.
		assertTrue(mq.queuePurge(conn, q));
		assertEquals(0, count(q, 0));
		assertFalse(mq.queuePurge(conn, q + "-unknown"));
		mq.closeQueue(conn, q);
		// closeQueue does not delete the queue; it still exists afterwards.
		assertTrue(mq.queueExists(conn, q));
		mq.close(conn);
		// close must shut the underlying AMQP connection.
		assertFalse(((AmqpMqConnection) conn).getConn().isOpen());
		conn = null;
	}

	@Test
	public void listQueuesShowsDeclaredQueueWithCount() throws Exception {
		open(false);
		mq.addConsumer(conn, queue(q, true), consumer);
		mq.removeConsumer(conn, q, consumer);
		mq.write(conn, q, "a".getBytes());
		mq.write(conn, q, "b".getBytes());
		Queue found = null;
		// The management API's numbers lag behind the broker, so the list is polled every 500 ms
		// for up to 30 s until the queue shows 2 messages.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			found = null;
			for (Queue each : AmqpMqManager.listQueues(config(false)))
				if (q.equals(each.name))
					found = each;
			if (found != null && found.messages == 2)
				break;
		}
		assertNotNull(found);
		assertEquals("/", found.vhost);
		assertEquals(2, found.messages);
		AmqpMqConfig bad = config(false);
		// A wrong password in the management login must give an MqException.
		bad.setPassword(PWD + "-wrong");
		try {
			AmqpMqManager.listQueues(bad);
			fail("wrong password accepted");
		} catch (MqException expected) {
		}
	}
}
