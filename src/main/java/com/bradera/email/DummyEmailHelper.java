package com.bradera.email;

import com.bradera.framework.email.EmailException;
import com.bradera.framework.email.EmailHelperPrototype;

/**
 * this helper can be used for testing purpose.
 * it will not really send an email out.
 */
public class DummyEmailHelper implements EmailHelperPrototype {
	/** initial email engine prototype. */
	public void init(String serverConfig) throws EmailException {
		// The config string is ignored, so init never fails and needs no mail.smtp.host.
		System.out.println("dummy email helper for testing purpose, init - nothing to do");
	}

	/** send out an email to one receipient. */
	public void send(String from, String to, String subjectText,
			String bodyContent) throws EmailException {
		// Nothing is sent and no argument is checked, so any input, including null, looks like a
		// successful send.
		System.out.println("dummy email helper for testing purpose, send - nothing to do");
	}
	
	/** send out an email to multiple receipients, and enclose attachments. */
	public void send(String from, String[] to, String subjectText, String bodyContent,
			String[] attachment) throws EmailException {
		// Recipients and attachment paths are not read at all.
		System.out.println("dummy email helper for testing purpose, send - nothing to do");
	}

	
}
