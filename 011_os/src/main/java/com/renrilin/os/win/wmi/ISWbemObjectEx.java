/*
 * Extends the object interface with refresh_, a second ISWbemPropertySet for system properties,
 * and text conversion in a format picked by WbemObjectTextFormatEnum. getText_ returns a BStr
 * while setFromText_ takes one with the same format, flags and named value set.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemObjectEx Interface 269AD56A-8A67-4129-BC8C-0506DCFE9880
 */
public interface ISWbemObjectEx extends ISWbemObject
{
	public final String INTERFACE_IDENTIFIER = "{269AD56A-8A67-4129-BC8C-0506DCFE9880}";

	/**
	 * Like delete_, refresh_ returns nothing; only the named value set has an array overload.
	 */
	public void refresh_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public void refresh_(Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	public ISWbemPropertySet getSystemProperties_() throws ComException;

	public BStr getText_(WbemObjectTextFormatEnum ObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public BStr getText_(WbemObjectTextFormatEnum ObjectTextFormat, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	public void setFromText_(BStr strObjectText, WbemObjectTextFormatEnum ObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public void setFromText_(BStr strObjectText, WbemObjectTextFormatEnum ObjectTextFormat, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

}
