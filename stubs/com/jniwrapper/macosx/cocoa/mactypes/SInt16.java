/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.IntegerParameter;

public class SInt16 extends IntegerParameter
{
	public SInt16()
	{
		super(0);
	}

	public SInt16(long value)
	{
		super(value);
	}
}
