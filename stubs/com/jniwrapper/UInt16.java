/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class UInt16 extends IntegerParameter
{
	public UInt16()
	{
		super(0);
	}

	public UInt16(long value)
	{
		super(value);
	}
}
