/*
 * Checked message-queue failure, built with any mix of message and cause, or neither.
 */
package com.bradera.framework.mq;

public class MqException extends Exception {
	public MqException() {
		super();
	}
	public MqException(String message, Throwable cause) {
		super(message, cause);
	}
	public MqException(String message) {
		super(message);
	}
	public MqException(Throwable cause) {
		super(cause);
	}
}
