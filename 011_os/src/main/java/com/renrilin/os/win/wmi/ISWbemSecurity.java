package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * ISWbemSecurity Interface B54D66E6-2287-11D2-8B33-00600806D9B6: the security settings of a WMI object or connection.
 */
public interface ISWbemSecurity extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{B54D66E6-2287-11D2-8B33-00600806D9B6}";
}
