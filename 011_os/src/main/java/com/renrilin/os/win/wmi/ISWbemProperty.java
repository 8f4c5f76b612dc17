package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemProperty Interface 1A388F98-D4BA-11D1-8B09-00600806D9B6
 */
public interface ISWbemProperty extends IDispatch
{
	/**
	 * One property of a WMI class or instance. Only Value has a setter. Use the array setter when
	 * IsArray is true. IsLocal is false for inherited properties, and Origin then names the class
	 * that declared the property. A changed Value reaches the repository only after put_ on the
	 * owning object.
	 */
	public final String INTERFACE_IDENTIFIER = "{1A388F98-D4BA-11D1-8B09-00600806D9B6}";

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
	 * Set the Value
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

	/**
	 * Get the IsLocal
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getIsLocal() throws ComException;

	/**
	 * Get the Origin
	 * 
	 * @return property value
	 * 
	 */
	public BStr getOrigin() throws ComException;

	/**
	 * Get the CIMType
	 * 
	 * @return property value
	 * 
	 */
	public WbemCimtypeEnum getCIMType() throws ComException;

	/**
	 * Get the Qualifiers_
	 * 
	 * @return property value
	 * 
	 */
	public ISWbemQualifierSet getQualifiers_() throws ComException;

	/**
	 * Get the IsArray
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getIsArray() throws ComException;

}
