/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class ShortInt extends IntegerParameter
{
	public ShortInt()
	{
		super(0);
	}

	public ShortInt(long value)
	{
		super(value);
	}
}
