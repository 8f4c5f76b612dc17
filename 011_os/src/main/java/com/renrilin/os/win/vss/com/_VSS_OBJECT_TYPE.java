package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;

/**
 * VSS_OBJECT_TYPE: what a shadow copy call applies to (3 is a single snapshot).
 */
public class _VSS_OBJECT_TYPE extends Int32
{
	public _VSS_OBJECT_TYPE()
	{
	}

	public _VSS_OBJECT_TYPE(long value)
	{
		super(value);
	}
}
