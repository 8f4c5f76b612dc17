/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.types;

/** A COM interface id. */
public class IID extends GUID
{
	private IID(String iid)
	{
		super(iid);
	}

	public static IID create(String iid)
	{
		return new IID(iid);
	}
}
