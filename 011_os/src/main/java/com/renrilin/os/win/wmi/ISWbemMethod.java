package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * ISWbemMethod Interface 422E8E90-D955-11D1-8B09-00600806D9B6: a method of a WMI class.
 */
public interface ISWbemMethod extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{422E8E90-D955-11D1-8B09-00600806D9B6}";
}
