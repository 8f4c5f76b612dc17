/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;

/** An automation date (days since 1899-12-30). */
public class Date extends Parameter
{
	private double value;

	public Date()
	{
	}

	public Date(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}
}
