/*
 * Int32 subtype that names a few WMI result codes, with zero meaning no error.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * WMI result codes (WbemErrorEnum).
 */
public class WbemErrorEnum extends Int32
{
	public static final WbemErrorEnum wbemNoErr = new WbemErrorEnum(0);
	/**
	 * Written as long literals because 0x80041001 is beyond the positive int range.
	 */
	public static final WbemErrorEnum wbemErrFailed = new WbemErrorEnum(0x80041001L);
	public static final WbemErrorEnum wbemErrNotFound = new WbemErrorEnum(0x80041002L);
	public static final WbemErrorEnum wbemErrAccessDenied = new WbemErrorEnum(0x80041003L);

	public WbemErrorEnum()
	{
	}

	public WbemErrorEnum(long value)
	{
		super(value);
	}
}
