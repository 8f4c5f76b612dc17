/*
 * COM automation interface for pulling events: nextEvent takes an Int32 timeout and returns a
 * single ISWbemObject, and getSecurity_ exposes the source's ISWbemSecurity.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemEventSource Interface 27D54D92-0EBE-11D2-8B22-00600806D9B6
 */
public interface ISWbemEventSource extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{27D54D92-0EBE-11D2-8B22-00600806D9B6}";

	public ISWbemObject nextEvent(Int32 timeoutMs) throws ComException;

	public ISWbemSecurity getSecurity_() throws ComException;

}
