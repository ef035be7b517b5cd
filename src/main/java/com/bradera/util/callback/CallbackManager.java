/*
 * Runs a CallbackItem chain by reflection. Each step gets a wrapper callback, and that step's
 * success starts the next step. Only the last success reaches the caller's callback, and the first
 * failure ends the chain and is passed on.
 */
package com.bradera.util.callback;

import java.lang.reflect.Method;

public class CallbackManager
{

	public static void invoke(CallbackItem callbackItem, Callback callback)
	{
		invokeMethod(callbackItem.getObject(), callbackItem.getMethodName(), callbackItem.getCallbackItem(), callback);
	}

	private static void invokeMethod(Object object, String methodName, final CallbackItem next, final Callback callback)
	{
		try
		{
			if (object == null)
			{
				CallbackFailureParameter p = CallbackFailureParameter.createNullObjectReferenceParameter();
				if (callback != null)
				{
					callback.failure(p);
				}
				return;
			}

			// Get the Method object
			Class clazz = object.getClass();
			// Only a public method with exactly one Callback parameter matches; otherwise
			// NoSuchMethodException is reported as a failure with code -1.
			Method method = clazz.getMethod(methodName, Callback.class);

			final Callback objectCallback = new Callback()
			{
				@Override
				public final void success(CallbackSuccessParameter p)
				{
					// The same outer callback is passed down the chain, so intermediate successes
					// never reach the caller.
					if (next != null)
					{
						invokeMethod(next.getObject(), next.getMethodName(), next.getCallbackItem(), callback);
						return;
					}

					if (callback != null)
					{
						callback.success(p);
					}
				}

				@Override
				public final void failure(CallbackFailureParameter p)
				{
					if (callback != null)
					{
						callback.failure(p);
					}
				}
			};

			// execute
			method.invoke(object, objectCallback);
		}
		catch (Exception e)
		{
			// Exceptions thrown inside the invoked method arrive here wrapped in
			// InvocationTargetException.
			CallbackFailureParameter p = new CallbackFailureParameter(-1, e + "", e);
			if (callback != null)
			{
				callback.failure(p);
			}
			return;
		}
	}

}
