/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com;

/** COM library calls. */
public class ComFunctions
{
	public static void coInitialize()
	{
		throw new ComException("CoInitialize is not available");
	}
}
