/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/** An automation boolean. */
public class VariantBool extends Parameter
{
	private boolean value;

	public VariantBool()
	{
	}

	public VariantBool(boolean value)
	{
		this.value = value;
	}

	public boolean getBooleanValue()
	{
		return value;
	}

	public boolean getValue()
	{
		return value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
