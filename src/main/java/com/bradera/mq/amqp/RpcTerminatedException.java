package com.bradera.mq.amqp;

/**
	This exception is thrown when waiting for a message ends because the
	consumer was terminated.
*/
public class RpcTerminatedException extends AmqpMqException {
	/**
		Instantiates an exception.
	*/
	public RpcTerminatedException() {
		super();
	}

	/**
		Instantiates an exception.
		@param message is the exception's textual information.
		@param cause is a low-level exception.
	*/
	public RpcTerminatedException(String message, Throwable cause) {
		// Used when a wait is interrupted; the cause holds the InterruptedException.
		super(message, cause);
	}

	/**
		Instantiates an exception.
		@param message is the exception's textual information.
	*/
	public RpcTerminatedException(String message) {
		// Thrown by getMessage when the consumer was cancelled or shut down with no message
		// pending.
		super(message);
	}

	/**
		Instantiates an exception.
		@param cause is a low-level exception.
	*/
	public RpcTerminatedException(Throwable cause) {
		super(cause);
	}
}
