/*
 * Wraps a native async-operation interface pointer so that invokeWait can block on it by calling
 * vtable slot 4.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAsync;
import com.jniwrapper.Parameter;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation of IVssAsync (slots 3 Cancel, 4 Wait, 5 QueryStatus).
 */
public class IVssAsyncImpl extends IUnknownImpl implements IVssAsync
{
	private static final IID _iid = IID.create(IVssAsync.INTERFACE_IDENTIFIER);
	/**
	 * Passed to the wait slot as its timeout; the all-ones 32-bit value is the Windows INFINITE
	 * wait, so invokeWait does not return on a timeout.
	 */
	private static final long INFINITE = 0xFFFFFFFFL;

	public IVssAsyncImpl()
	{
	}

	protected IVssAsyncImpl(IUnknownImpl that) throws ComException
	{
		super(that);
	}

	public IVssAsyncImpl(IUnknown that) throws ComException
	{
		super(that);
	}

	public void invokeWait() throws ComException
	{
		invokeStandardVirtualMethod(4, (byte) 2, new Parameter[] { new UInt32(INFINITE) });
	}

	public IID getIID()
	{
		return _iid;
	}

	public Object clone()
	{
		return new IVssAsyncImpl(this);
	}
}
