/*
 * COM automation interface whose connectServer takes six connection strings (server, namespace,
 * user, password, locale, authority), security flags and a named value set, and returns an
 * ISWbemServices; getSecurity_ exposes the locator's own security object.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemLocator Interface 76A6415B-CB41-11D1-8B02-00600806D9B6
 */
public interface ISWbemLocator extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{76A6415B-CB41-11D1-8B02-00600806D9B6}";

	public ISWbemServices connectServer(BStr strServer, BStr strNamespace, BStr strUser, BStr strPassword, BStr strLocale, BStr strAuthority, Int32 iSecurityFlags, IDispatch objWbemNamedValueSet) throws ComException;

	/**
	 * Same call with the named value set passed as an IDispatch array; the other seven arguments
	 * are unchanged.
	 */
	public ISWbemServices connectServer(BStr strServer, BStr strNamespace, BStr strUser, BStr strPassword, BStr strLocale, BStr strAuthority, Int32 iSecurityFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	public ISWbemSecurity getSecurity_() throws ComException;

}
