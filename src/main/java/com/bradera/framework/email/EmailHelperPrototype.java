/*
 * Configured from a server setting string; sends mail to one address, or to several with
 * attachments.
 */
package com.bradera.framework.email;

public interface EmailHelperPrototype {
	void init(String serverConfig) throws EmailException;

	void send(String from, String to, String subject, String body) throws EmailException;

	void send(String from, String[] to, String subject, String body, String[] attachment) throws EmailException;
}
