/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/** An automation value of any type. */
public class Variant extends Parameter
{
	private Object value;

	public Variant()
	{
	}

	public Variant(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
