/*
 * COM automation collection of ISWbemObject results, reachable by object path through item, by
 * position through itemIndex, or through the IUnknown enumerator from get_NewEnum; getCount gives
 * the size.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * ISWbemObjectSet Interface 76A6415F-CB41-11D1-8B02-00600806D9B6
 */
public interface ISWbemObjectSet extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{76A6415F-CB41-11D1-8B02-00600806D9B6}";

	/**
	 * Get the _NewEnum
	 * 
	 * @return property value
	 * 
	 */
	public IUnknown get_NewEnum() throws ComException;

	/**
	 * Keyed by a path string, unlike itemIndex below, which takes an Int32 position.
	 */
	public ISWbemObject item(BStr strObjectPath, Int32 iFlags) throws ComException;

	public Int32 getCount() throws ComException;

	public ISWbemSecurity getSecurity_() throws ComException;

	/**
	 * Return the ISWbemObject at the index
	 */
	public ISWbemObject itemIndex(Int32 lIndex) throws ComException;

}
