/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.IntegerParameter;

public class SInt32 extends IntegerParameter
{
	public SInt32()
	{
		super(0);
	}

	public SInt32(long value)
	{
		super(value);
	}
}
