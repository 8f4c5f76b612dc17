package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * IVssAsync: the state of an asynchronous shadow copy operation.
 */
public interface IVssAsync extends IUnknown
{
	public final String INTERFACE_IDENTIFIER = "{507C37B4-CF5B-4E95-B0AF-14EB9767467E}";

	/**
	 * Waits until the operation is done.
	 */
	public void invokeWait() throws ComException;
}
