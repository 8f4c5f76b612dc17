/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class Int8 extends IntegerParameter
{
	public Int8()
	{
		super(0);
	}

	public Int8(long value)
	{
		super(value);
	}
}
