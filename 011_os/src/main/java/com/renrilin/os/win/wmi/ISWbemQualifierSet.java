/*
 * COM automation collection of ISWbemQualifier entries keyed by name. add takes the value plus
 * three VariantBool switches for subclass propagation, instance propagation and overridability,
 * and returns the new qualifier; the same switches can be read and set later on ISWbemQualifier.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * ISWbemQualifierSet Interface 9B16ED16-D3DF-11D1-8B08-00600806D9B6
 */
public interface ISWbemQualifierSet extends IDispatch
{
	public final String INTERFACE_IDENTIFIER = "{9B16ED16-D3DF-11D1-8B08-00600806D9B6}";

	/**
	 * Get the _NewEnum
	 * 
	 * @return property value
	 * 
	 */
	public IUnknown get_NewEnum() throws ComException;

	public ISWbemQualifier item(BStr strName, Int32 iFlags) throws ComException;

	public Int32 getCount() throws ComException;

	public ISWbemQualifier add(BStr strName, Variant varVal, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags)
			throws ComException;

	/**
	 * Array overload of add: the value is a Variant array and every other argument is unchanged.
	 */
	public ISWbemQualifier add(BStr strName, Variant[] varVal, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags)
			throws ComException;

	public void remove(BStr strName, Int32 iFlags) throws ComException;

}
