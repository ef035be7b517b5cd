/*
 * Checked failure of a file repository call, with a message, a cause or both.
 */
package com.bradera.framework.repository;

public class FileRepositoryException extends Exception {
	public FileRepositoryException(String message) {
		super(message);
	}
	public FileRepositoryException(Throwable cause) {
		super(cause);
	}
	public FileRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
