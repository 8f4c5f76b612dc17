/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A native library by name. */
public class Library
{
	private final String name;

	public Library(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Function getFunction(String functionName)
	{
		return new Function(name, functionName);
	}
}
