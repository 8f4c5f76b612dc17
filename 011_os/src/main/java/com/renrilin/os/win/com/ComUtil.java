package com.renrilin.os.win.com;

import com.jniwrapper.win32.com.ComException;

/**
 * Helpers for COM errors.
 */
public final class ComUtil
{
	private ComUtil()
	{
	}

	/**
	 * @return for a ComException its HRESULT in hex and message, else the throwable's text
	 */
	public static String getComExceptionErrorMessage(Throwable e)
	{
		if (e instanceof ComException)
		{
			ComException ce = (ComException) e;
			return String.format("HRESULT=0x%08X, %s", ce.getHResult(), ce.getMessage());
		}
		return String.valueOf(e);
	}
}
