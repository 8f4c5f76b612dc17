/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a native call fails with
 * FunctionExecutionException.
 */
package com.jniwrapper;

/** A pointer to a parameter (null when the referenced parameter is null). */
public class Pointer extends Parameter
{
	private final Parameter referencedObject;

	public Pointer(Parameter referencedObject)
	{
		this.referencedObject = referencedObject;
	}

	public Pointer(Parameter referencedObject, boolean nullPointer)
	{
		this.referencedObject = nullPointer ? null : referencedObject;
	}

	public Parameter getReferencedObject()
	{
		return referencedObject;
	}

	public boolean isNull()
	{
		return referencedObject == null;
	}

	/** A pointer to data the callee must not change. */
	public static class Const extends Pointer
	{
		public Const(Parameter referencedObject)
		{
			super(referencedObject);
		}
	}

	/** An untyped pointer. */
	public static class Void extends Pointer
	{
		public Void()
		{
			super(null);
		}
	}
}
