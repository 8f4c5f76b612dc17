/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A native array of structures or objects. */
public class ComplexArray extends Parameter
{
	private final Parameter[] elements;

	public ComplexArray(Parameter[] elements)
	{
		this.elements = elements;
	}

	public int getLength()
	{
		return elements.length;
	}

	public Parameter getElement(int index)
	{
		return elements[index];
	}
}
