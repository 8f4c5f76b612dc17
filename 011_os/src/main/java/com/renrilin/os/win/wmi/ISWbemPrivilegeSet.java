/*
 * COM automation collection of ISWbemPrivilege entries keyed by WbemPrivilegeEnum. add and
 * addAsString both return the resulting entry and differ only in whether the privilege is given as
 * an enum or as a BStr name; remove drops one entry and deleteAll empties the set.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * ISWbemPrivilegeSet Interface 26EE67BF-5804-11D2-8B4A-00600806D9B6
 */
public interface ISWbemPrivilegeSet extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{26EE67BF-5804-11D2-8B4A-00600806D9B6}";

	/**
	 * Get the _NewEnum
	 * 
	 * @return property value
	 * 
	 */
	public IUnknown get_NewEnum() throws ComException;

	/**
	 * Lookup and removal here take no iFlags argument, unlike the other collections.
	 */
	public ISWbemPrivilege item(WbemPrivilegeEnum iPrivilege) throws ComException;

	public Int32 getCount() throws ComException;

	public ISWbemPrivilege add(WbemPrivilegeEnum iPrivilege, VariantBool bIsRemove) throws ComException;

	public void remove(WbemPrivilegeEnum iPrivilege) throws ComException;

	public void deleteAll() throws ComException;

	public ISWbemPrivilege addAsString(BStr strPrivilege, VariantBool bIsRemove) throws ComException;

}
