package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * ISWbemSink Interface 75718C9F-F029-11D1-A1AC-00C04FB6C223: the receiver of asynchronous WMI results.
 */
public interface ISWbemSink extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{75718C9F-F029-11D1-A1AC-00C04FB6C223}";
}
