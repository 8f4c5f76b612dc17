/*
 * Int32 subtype that holds WMI property type codes, used by ISWbemPropertySetImpl.add and
 * ISWbemPropertyImpl.getCIMType; only the listed codes have constants, and the long constructor
 * builds any other code.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * WMI property types (WbemCimtypeEnum).
 */
public class WbemCimtypeEnum extends Int32
{
	public static final WbemCimtypeEnum wbemCimtypeSint32 = new WbemCimtypeEnum(3);
	public static final WbemCimtypeEnum wbemCimtypeString = new WbemCimtypeEnum(8);
	public static final WbemCimtypeEnum wbemCimtypeBoolean = new WbemCimtypeEnum(11);
	public static final WbemCimtypeEnum wbemCimtypeObject = new WbemCimtypeEnum(13);
	public static final WbemCimtypeEnum wbemCimtypeUint32 = new WbemCimtypeEnum(19);
	public static final WbemCimtypeEnum wbemCimtypeUint64 = new WbemCimtypeEnum(21);
	public static final WbemCimtypeEnum wbemCimtypeDatetime = new WbemCimtypeEnum(101);

	public WbemCimtypeEnum()
	{
	}

	public WbemCimtypeEnum(long value)
	{
		super(value);
	}
}
