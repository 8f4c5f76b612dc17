/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.server;

/** Describes a COM class served from Java. */
public class CoClassMetaInfo
{
	private final Class<?> serverClass;

	public CoClassMetaInfo(Class<?> serverClass)
	{
		this.serverClass = serverClass;
	}

	public Class<?> getServerClass()
	{
		return serverClass;
	}
}
