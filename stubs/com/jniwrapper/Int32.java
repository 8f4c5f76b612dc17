/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class Int32 extends IntegerParameter
{
	public Int32()
	{
		super(0);
	}

	public Int32(long value)
	{
		super(value);
	}
}
