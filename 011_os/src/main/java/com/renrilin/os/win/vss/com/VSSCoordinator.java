/*
 * Creates the coordinator COM object from its class ID in the given activation context and returns
 * it as an IVssCoordinatorImpl; the private constructor leaves only the static factory.
 */
package com.renrilin.os.win.vss.com;

import com.renrilin.os.win.vss.com.impl.IVssCoordinatorImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;

/**
 * The VSSCoordinator COM class.
 */
public class VSSCoordinator
{
	public static final CLSID CLASS_ID = CLSID.create("{E579AB5F-1CC4-44B4-BED9-DE0991FF0623}");

	private VSSCoordinator()
	{
	}

	public static IVssCoordinator create(ClsCtx dwClsContext) throws ComException
	{
		return new IVssCoordinatorImpl(CLASS_ID, dwClsContext);
	}
}
