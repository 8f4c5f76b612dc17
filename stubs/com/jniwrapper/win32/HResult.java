/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32;

import com.jniwrapper.IntegerParameter;

/** A COM result code. */
public class HResult extends IntegerParameter
{
	public HResult()
	{
		super(0);
	}

	public HResult(long value)
	{
		super(value);
	}
}
