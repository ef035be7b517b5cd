/*
 * Checked failure of the message store, wrapping its cause.
 */
package com.bradera.framework.i18n;

public class MessageException extends Exception {
	public MessageException(Throwable cause) {
		super(cause);
	}
}
