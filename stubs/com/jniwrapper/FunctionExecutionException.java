/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** Thrown when a native function can't be called. */
public class FunctionExecutionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public FunctionExecutionException(String message)
	{
		super(message);
	}
}
