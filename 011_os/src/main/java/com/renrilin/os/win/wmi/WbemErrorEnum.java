package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * WMI result codes (WbemErrorEnum).
 */
public class WbemErrorEnum extends Int32
{
	public static final WbemErrorEnum wbemNoErr = new WbemErrorEnum(0);
	public static final WbemErrorEnum wbemErrFailed = new WbemErrorEnum(2147749889);
	public static final WbemErrorEnum wbemErrNotFound = new WbemErrorEnum(2147749890);
	public static final WbemErrorEnum wbemErrAccessDenied = new WbemErrorEnum(2147749891);

	public WbemErrorEnum()
	{
	}

	public WbemErrorEnum(long value)
	{
		super(value);
	}
}
