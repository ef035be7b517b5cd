/*
 * Set up from a parameter string; send can throw SmsException, init cannot.
 */
package com.bradera.framework.sms;

public interface SmsHelperPrototype {
	void init(String paramTxt);

	void send(String mobileNumber, String msg, String dataTxtCsv) throws SmsException;
}
