package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemRefreshableItem Interface 5AD4BF92-DAAB-11D3-B38F-00105A1F473A
 */
public interface ISWbemRefreshableItem extends IDispatch
{
	/**
	 * An entry owned by an ISWbemRefresher, identified within it by getIndex. IsSet tells whether
	 * getObjectSet or getObject holds the refreshed data.
	 */
	public final String INTERFACE_IDENTIFIER = "{5AD4BF92-DAAB-11D3-B38F-00105A1F473A}";

	/**
	 * Get the Index
	 * 
	 * @return property value
	 * 
	 */
	public Int32 getIndex() throws ComException;

	/**
	 * Get the Refresher
	 * 
	 * @return property value
	 * 
	 */
	public ISWbemRefresher getRefresher() throws ComException;

	/**
	 * Get the IsSet
	 * 
	 * @return property value
	 * 
	 */
	public VariantBool getIsSet() throws ComException;

	/**
	 * Get the Object
	 * 
	 * @return property value
	 * 
	 */
	public ISWbemObjectEx getObject() throws ComException;

	/**
	 * Get the ObjectSet
	 * 
	 * @return property value
	 * 
	 */
	public ISWbemObjectSet getObjectSet() throws ComException;

	/**
	 * Detaches this entry from its refresher. Its objects stop updating after this call.
	 */
	public void remove(Int32 iFlags) throws ComException;

}
