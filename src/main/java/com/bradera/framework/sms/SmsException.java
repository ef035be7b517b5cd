/*
 * Checked SMS failure with no message or cause.
 */
package com.bradera.framework.sms;

public class SmsException extends Exception {
}
