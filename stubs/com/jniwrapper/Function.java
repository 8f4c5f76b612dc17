/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A function of a native library; without the native bridge every call fails. */
public class Function
{
	private final String libraryName;
	private final String name;

	Function(String libraryName, String name)
	{
		this.libraryName = libraryName;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void invoke(Parameter returnValue)
	{
		invoke(returnValue, new Parameter[0]);
	}

	public void invoke(Parameter returnValue, Parameter parameter)
	{
		invoke(returnValue, new Parameter[] { parameter });
	}

	public void invoke(Parameter returnValue, Parameter[] parameters)
	{
		throw new FunctionExecutionException("Native function " + name + " of " + libraryName + " is not available");
	}
}
