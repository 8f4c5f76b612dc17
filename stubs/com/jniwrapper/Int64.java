/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class Int64 extends IntegerParameter
{
	public Int64()
	{
		super(0);
	}

	public Int64(long value)
	{
		super(value);
	}
}
