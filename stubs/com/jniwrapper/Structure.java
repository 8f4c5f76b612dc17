/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A native structure made of its member parameters. */
public class Structure extends Parameter
{
	private Parameter[] members = new Parameter[0];

	public Structure()
	{
	}

	public Structure(Parameter[] members)
	{
		init(members);
	}

	protected void init(Parameter[] members)
	{
		this.members = members;
	}

	public Parameter[] getMembers()
	{
		return members;
	}
}
