/*
 * Signals a failed credential check or lookup, with a message, a cause or both.
 */
package com.bradera.framework.auth;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
	public AuthenticationException(Throwable cause) {
		super(cause);
	}
	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
