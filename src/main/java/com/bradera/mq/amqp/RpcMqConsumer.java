/*
 * Receives RabbitMQ deliveries into a one-message slot that a caller polls with a timeout. The
 * client library calls the handle methods: a delivery wraps envelope, properties and body in an
 * AmqpMqMessage and stores it through read, while cancel and shutdown signals clear the active
 * flag. getMessage checks the slot every 10 ms until a message arrives, the consumer stops or the
 * timeout passes, then empties the slot.
 */
package com.bradera.mq.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.bradera.framework.mq.MqConsumer;
import com.bradera.framework.mq.MqException;
import com.bradera.framework.mq.MqMessage;

import java.io.IOException;

public class RpcMqConsumer implements Consumer, MqConsumer {
	private volatile MqMessage message=null;
	private volatile boolean active=true;

	public void handleCancel(String tag) throws IOException {
		active=false;
	}

	public void handleCancelOk(String tag) {
		active=false;
	}

	public void handleConsumeOk(String tag) {
		active=true;
	}

	public void handleDelivery(String tag,Envelope envelope,AMQP.BasicProperties properties,byte[] body) throws IOException {
		AmqpMqMessage message=new AmqpMqMessage();
		message.setEnvelope(envelope);
		message.setProperties(properties);
		message.setBody(body);
		read(message);
	}

	public void handleRecoverOk(String tag) {
	}

	public void handleShutdownSignal(String tag,ShutdownSignalException sig) {
		active=false;
	}

	@Override
	public void read(MqMessage message) throws IOException {
		// A new delivery replaces any message not yet taken, so only the latest is kept.
		this.message=message;
	}

	/**
		Waits for a message; a timeout of zero or less waits without limit.
	*/
	synchronized public MqMessage getMessage(long timeout) throws MqException {
		MqMessage ret;
		long start=System.currentTimeMillis();
		while((message==null)&&(active)) {
			if((timeout<=0)||(System.currentTimeMillis()-start<=timeout)) {
				try {
					Thread.yield();
					Thread.sleep(10);
				} catch(InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new RpcTerminatedException("Interrupted",ex);
				}
			} else {
				break;
			}
		}
		// Both failure checks apply only to an empty slot, so a message stored before cancellation
		// is still returned.
		if(message==null) {
			if((timeout>0)&&(System.currentTimeMillis()-start>timeout)) {
				throw new RpcTimeoutException("Timeout");
			}
			if(!active) {
				throw new RpcTerminatedException("Terminated");
			}
		}
		ret=message;
		message=null;
		return(ret);
	}
}
