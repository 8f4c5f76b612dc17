/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Structure;

import java.util.UUID;

/** A COM GUID. */
public class GUID extends Structure
{
	public static final GUID GUID_NULL = new GUID();

	private UUID uuid = new UUID(0L, 0L);

	public GUID()
	{
	}

	protected GUID(String guid)
	{
		uuid = UUID.fromString(guid.replace("{", "").replace("}", ""));
	}

	public static GUID string2GUID(String guid)
	{
		return new GUID(guid);
	}

	public boolean equals(Object obj)
	{
		return obj instanceof GUID && ((GUID) obj).uuid.equals(uuid);
	}

	public int hashCode()
	{
		return uuid.hashCode();
	}

	public String toString()
	{
		return "{" + uuid.toString().toUpperCase() + "}";
	}
}
