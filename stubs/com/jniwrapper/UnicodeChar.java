/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

public class UnicodeChar extends Parameter
{
	private char value;

	public UnicodeChar()
	{
	}

	public UnicodeChar(char value)
	{
		this.value = value;
	}

	public char getValue()
	{
		return value;
	}

	public void setValue(char value)
	{
		this.value = value;
	}
}
