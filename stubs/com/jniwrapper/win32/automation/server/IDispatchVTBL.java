/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.automation.server;

import com.jniwrapper.Callback;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;

import java.util.ArrayList;
import java.util.List;

/** The vtable of an automation object served from Java. */
public class IDispatchVTBL
{
	private final CoClassMetaInfo coClassMetaInfo;
	private final List<Callback> members = new ArrayList<Callback>();

	public IDispatchVTBL(CoClassMetaInfo coClassMetaInfo)
	{
		this.coClassMetaInfo = coClassMetaInfo;
	}

	public CoClassMetaInfo getCoClassMetaInfo()
	{
		return coClassMetaInfo;
	}

	protected void addMembers(Callback[] callbacks)
	{
		for (Callback callback : callbacks)
			members.add(callback);
	}

	public List<Callback> getMembers()
	{
		return members;
	}
}
