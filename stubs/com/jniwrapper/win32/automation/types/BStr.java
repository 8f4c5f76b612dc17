/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/** An automation string. */
public class BStr extends Parameter
{
	private String value;

	public BStr()
	{
		this(null);
	}

	public BStr(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
}
