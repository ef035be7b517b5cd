/*
 * Empty base type shared by the success and failure parameter types.
 */
package com.bradera.util.callback;

public class CallbackParameter
{
}
