/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A parameter passed as constant. */
public class Const extends Parameter
{
	private final Parameter parameter;

	public Const(Parameter parameter)
	{
		this.parameter = parameter;
	}

	public Parameter getParameter()
	{
		return parameter;
	}
}
