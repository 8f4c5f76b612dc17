/*
 * Int32 subtype that names the two text formats, codes 1 and 2, in which a WMI object can be
 * rendered; the long constructor builds any other code.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * Text formats of a WMI object (WbemObjectTextFormatEnum).
 */
public class WbemObjectTextFormatEnum extends Int32
{
	public static final WbemObjectTextFormatEnum wbemObjectTextFormatCIMDTD20 = new WbemObjectTextFormatEnum(1);
	public static final WbemObjectTextFormatEnum wbemObjectTextFormatWMIDTD20 = new WbemObjectTextFormatEnum(2);

	public WbemObjectTextFormatEnum()
	{
	}

	public WbemObjectTextFormatEnum(long value)
	{
		super(value);
	}
}
