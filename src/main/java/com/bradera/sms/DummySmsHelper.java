/*
 * Implements the SMS helper interface for tests without contacting any gateway: init and send only
 * print a notice to standard output and never throw.
 */
package com.bradera.sms;

import com.bradera.framework.sms.SmsException;
import com.bradera.framework.sms.SmsHelperPrototype;

public class DummySmsHelper implements SmsHelperPrototype {
	@Override
	public void init(String paramTxt) {
		System.out.println("dummy sms helper for testing purpose, init - nothing to do");
	}

	@Override
	public void send(String mobileNumber, String msg, String dataTxtCsv) throws SmsException {
		System.out.println("dummy sms helper for testing purpose, send - nothing to do");
	}

}
