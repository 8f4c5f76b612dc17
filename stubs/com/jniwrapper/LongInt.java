/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class LongInt extends IntegerParameter
{
	public LongInt()
	{
		super(0);
	}

	public LongInt(long value)
	{
		super(value);
	}
}
