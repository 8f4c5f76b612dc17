/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper.util;

/** An item of a native enumeration, equal to others of the same class and value. */
public abstract class EnumItem
{
	private final int value;

	protected EnumItem(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public boolean isOneOf(EnumItem[] items)
	{
		for (EnumItem item : items)
		{
			if (equals(item))
				return true;
		}
		return false;
	}

	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && ((EnumItem) obj).value == value;
	}

	public int hashCode()
	{
		return value;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "(" + value + ")";
	}
}
