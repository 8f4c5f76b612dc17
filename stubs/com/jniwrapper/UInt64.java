/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class UInt64 extends IntegerParameter
{
	public UInt64()
	{
		super(0);
	}

	public UInt64(long value)
	{
		super(value);
	}
}
