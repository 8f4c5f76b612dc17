/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com;

/** A failed COM call with its HRESULT. */
public class ComException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int hResult;

	public ComException(String message)
	{
		this(0x80004005, message); // E_FAIL
	}

	public ComException(int hResult, String message)
	{
		super(message);
		this.hResult = hResult;
	}

	public int getHResult()
	{
		return hResult;
	}
}
