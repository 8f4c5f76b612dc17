/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A native array of equal elements. */
public class PrimitiveArray extends Parameter
{
	private final Parameter[] elements;
	private byte[] bytes;

	public PrimitiveArray(Parameter[] elements)
	{
		this.elements = elements;
	}

	public PrimitiveArray(Parameter prototype, int length)
	{
		this.elements = new Parameter[length];
	}

	public PrimitiveArray(Class<? extends Parameter> elementType, int length)
	{
		this.elements = new Parameter[length];
	}

	public PrimitiveArray(byte[] bytes)
	{
		this.elements = new Parameter[0];
		this.bytes = bytes;
	}

	public int getLength()
	{
		return bytes != null ? bytes.length : elements.length;
	}

	public Parameter getElement(int index)
	{
		return elements[index];
	}

	public byte[] getBytes()
	{
		return bytes != null ? bytes : new byte[0];
	}
}
