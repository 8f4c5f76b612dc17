package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * ISWbemObjectPath Interface 5791BC27-CE9C-11D1-97BF-0000F81E849C: the path of a WMI object.
 */
public interface ISWbemObjectPath extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{5791BC27-CE9C-11D1-97BF-0000F81E849C}";
}
