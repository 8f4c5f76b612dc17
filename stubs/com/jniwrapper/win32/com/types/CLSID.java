/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.types;

/** A COM class id. */
public class CLSID extends GUID
{
	private CLSID(String clsid)
	{
		super(clsid);
	}

	public static CLSID create(String clsid)
	{
		return new CLSID(clsid);
	}
}
