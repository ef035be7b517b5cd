/*
 * Carries no data; a success call only signals that the step completed.
 */
package com.bradera.util.callback;

public class CallbackSuccessParameter extends CallbackParameter
{
}
