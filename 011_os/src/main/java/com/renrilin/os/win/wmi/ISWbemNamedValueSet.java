/*
 * COM automation collection of ISWbemNamedValue entries keyed by name. add returns the entry it
 * created, remove and deleteAll shrink the set, item and get_NewEnum give read access, and
 * invokeClone yields a separate set of the same type.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * ISWbemNamedValueSet Interface CF2376EA-CE8C-11D1-8B05-00600806D9B6
 */
public interface ISWbemNamedValueSet extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{CF2376EA-CE8C-11D1-8B05-00600806D9B6}";

	/**
	 * Get the _NewEnum
	 * 
	 * @return property value
	 * 
	 */
	public IUnknown get_NewEnum() throws ComException;

	public ISWbemNamedValue item(BStr strName, Int32 iFlags) throws ComException;

	public Int32 getCount() throws ComException;

	/**
	 * The value is a single Variant; the next overload takes a Variant array for the same name.
	 */
	public ISWbemNamedValue add(BStr strName, Variant varValue, Int32 iFlags) throws ComException;

	public ISWbemNamedValue add(BStr strName, Variant[] varValue, Int32 iFlags) throws ComException;

	public void remove(BStr strName, Int32 iFlags) throws ComException;

	/**
	 * The copy is typed as ISWbemNamedValueSet, so every call declared here works on it too.
	 */
	public ISWbemNamedValueSet invokeClone() throws ComException;

	public void deleteAll() throws ComException;

}
