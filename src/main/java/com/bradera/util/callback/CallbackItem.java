/*
 * One link of a chain: a target object, the name of its public method that takes a Callback, and
 * the next link, or null for the last.
 */
package com.bradera.util.callback;

public class CallbackItem
{
	protected Object object;
	protected String methodName;
	protected CallbackItem callbackItem;

	public CallbackItem(Object object, String methodName, CallbackItem callbackItem)
	{
		this.object = object;
		this.methodName = methodName;
		this.callbackItem = callbackItem;
	}

	public Object getObject()
	{
		return object;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public CallbackItem getCallbackItem()
	{
		return callbackItem;
	}

}
