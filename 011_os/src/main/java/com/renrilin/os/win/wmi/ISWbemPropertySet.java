/*
 * COM automation collection of ISWbemProperty entries keyed by name: item looks one up, add
 * creates one with a CIM type and an array switch and returns it, remove deletes by name, and
 * getCount and get_NewEnum support iteration.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * ISWbemPropertySet Interface DEA0A7B2-D4BA-11D1-8B09-00600806D9B6
 */
public interface ISWbemPropertySet extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{DEA0A7B2-D4BA-11D1-8B09-00600806D9B6}";

	/**
	 * Get the _NewEnum
	 * 
	 * @return property value
	 * 
	 */
	public IUnknown get_NewEnum() throws ComException;

	public ISWbemProperty item(BStr strName, Int32 iFlags) throws ComException;

	public Int32 getCount() throws ComException;

	/**
	 * bIsArray is a separate VariantBool, not part of the CIM type enum.
	 */
	public ISWbemProperty add(BStr strName, WbemCimtypeEnum iCimType, VariantBool bIsArray, Int32 iFlags) throws ComException;

	public void remove(BStr strName, Int32 iFlags) throws ComException;

}
