package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemQualifier Interface 79B05932-D3B7-11D1-8B06-00600806D9B6
 */
public interface ISWbemQualifier extends IDispatch
{
	/**
	 * One qualifier on a class, property or method. The three Propagates and IsOverridable flags
	 * are its flavor: whether it copies to subclasses and to instances, and whether those copies
	 * may be overridden. IsLocal is false when the qualifier was inherited through propagation.
	 * IsAmended and Name have no setters. Use the array setter for array-valued qualifiers. Edits
	 * reach the repository only after put_ on the owning object.
	 */
	public final String INTERFACE_IDENTIFIER = "{79B05932-D3B7-11D1-8B06-00600806D9B6}";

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
	 * Set the Value for an array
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
	 * Get the PropagatesToSubclass
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getPropagatesToSubclass() throws ComException;

	/**
	 * Set the PropagatesToSubclass
	 * 
	 * @param propagatesToSubclass
	 *            a VariantBool
	 */
	public void setPropagatesToSubclass(VariantBool propagatesToSubclass) throws ComException;

	/**
	 * Get the PropagatesToInstance
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getPropagatesToInstance() throws ComException;

	/**
	 * Set the PropagatesToInstance
	 * 
	 * @param propagatesToInstance
	 *            a VariantBool
	 */
	public void setPropagatesToInstance(VariantBool propagatesToInstance) throws ComException;

	/**
	 * Get the IsOverridable
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getIsOverridable() throws ComException;

	/**
	 * Set the IsOverridable
	 * 
	 * @param isOverridable
	 *            a VariantBool
	 */
	public void setIsOverridable(VariantBool isOverridable) throws ComException;

	/**
	 * Get the IsAmended
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getIsAmended() throws ComException;

}
