package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemNamedValue Interface 76A64164-CB41-11D1-8B02-00600806D9B6
 */
public interface ISWbemNamedValue extends IDispatch
{
	/**
	 * One name/value pair inside an ISWbemNamedValueSet. The name has no setter, so it is fixed
	 * once added. The array setter stores an array-valued entry.
	 */
	public final String INTERFACE_IDENTIFIER = "{76A64164-CB41-11D1-8B02-00600806D9B6}";

	/**
	 * Get the Value
	 * 
	 * @return property value
	 * 
	 */
	public Variant getValue() throws ComException;

	/**
	 * Set the Value
	 * 
	 * @param value
	 *            a Variant
	 */
	public void setValue(Variant value) throws ComException;

	/**
	 * Set the Value for array
	 * 
	 * @param value
	 *            a Variant[]
	 */
	public void setValue(Variant[] value) throws ComException;

	/**
	 * Get the Name
	 * 
	 * @return property value
	 * 
	 */
	public BStr getName() throws ComException;

}
