/*
 * Failure details: an error code, a message and an optional exception. The factories build fixed
 * cases with code 0, while CallbackManager uses -1 for caught exceptions.
 */
package com.bradera.util.callback;

public class CallbackFailureParameter extends CallbackParameter
{
	public int error;
	public String message;
	public Exception e;

	public CallbackFailureParameter(int error, String message, Exception e)
	{
		this.error = error;
		this.message = message;
		this.e = e;
	}

	public static CallbackFailureParameter createNullObjectReferenceParameter()
	{
		return new CallbackFailureParameter(0, "Null Object Reference", new Exception("Null Object Reference"));
	}

	public static CallbackFailureParameter createConfirmDialogCancelParameter()
	{
		return new CallbackFailureParameter(0, "Confirm Dialog Cancel", new Exception("Confirm Dialog Cancel"));
	}

	/**
	 * Unlike the other two factories, this one gives a null exception, so handlers must not
	 * dereference e unchecked.
	 */
	public static CallbackFailureParameter createMaxOpenTabParamter()
	{
		return new CallbackFailureParameter(0, "Max Tab Open", null);
	}

}
