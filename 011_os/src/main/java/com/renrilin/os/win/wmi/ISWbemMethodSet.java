/*
 * COM automation collection of ISWbemMethod entries: item looks one up by name and flags, getCount
 * gives the size, and get_NewEnum returns an IUnknown for walking them.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * ISWbemMethodSet Interface C93BA292-D955-11D1-8B09-00600806D9B6
 */
public interface ISWbemMethodSet extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{C93BA292-D955-11D1-8B09-00600806D9B6}";

	/**
	 * Get the _NewEnum
	 * 
	 * @return property value
	 * 
	 */
	public IUnknown get_NewEnum() throws ComException;

	public ISWbemMethod item(BStr strName, Int32 iFlags) throws ComException;

	/**
	 * The count is a COM Int32 wrapper, not a Java int.
	 */
	public Int32 getCount() throws ComException;

}
