package com.bradera.mq.amqp;

/**
	This exception is thrown when no message came within timeout.
*/
public class RpcTimeoutException extends AmqpMqException {
	/**
		Instantiates an exception.
	*/
	public RpcTimeoutException() {
		super();
	}

	/**
		Instantiates an exception.
		@param message is the exception's textual information.
		@param cause is a low-level exception.
	*/
	public RpcTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
		Instantiates an exception.
		@param message is the exception's textual information.
	*/
	public RpcTimeoutException(String message) {
		// Thrown only for a positive timeout, and only once elapsed time exceeds it; equal time
		// keeps waiting.
		super(message);
	}

	/**
		Instantiates an exception.
		@param cause is a low-level exception.
	*/
	public RpcTimeoutException(Throwable cause) {
		super(cause);
	}
}
