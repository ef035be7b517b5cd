/*
 * Receives the outcome of one step, through success or failure.
 */
package com.bradera.util.callback;

public interface Callback
{
	public void success(CallbackSuccessParameter p);

	public void failure(CallbackFailureParameter p);
}
