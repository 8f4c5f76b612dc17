package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * ISWbemPrivilege Interface 26EE67BD-5804-11D2-8B4A-00600806D9B6: a privilege of a WMI connection.
 */
public interface ISWbemPrivilege extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{26EE67BD-5804-11D2-8B4A-00600806D9B6}";
}
