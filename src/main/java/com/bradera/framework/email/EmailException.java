/*
 * Checked email failure carrying a message or a cause.
 */
package com.bradera.framework.email;

public class EmailException extends Exception {
	public EmailException(String message) {
		super(message);
	}
	public EmailException(Throwable cause) {
		super(cause);
	}
}
