/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.impl;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/** A Java wrapper of a COM object's vtable; without the native bridge none is ever bound. */
public class IUnknownImpl extends Parameter implements IUnknown, Cloneable
{
	public static final String INTERFACE_IDENTIFIER = "{00000000-0000-0000-C000-000000000046}";
	private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

	/** A null pointer argument. */
	protected static final Pointer PTR_NULL = new Pointer(null, true);

	public IUnknownImpl()
	{
	}

	protected IUnknownImpl(IUnknownImpl that)
	{
	}

	public IUnknownImpl(IUnknown that)
	{
		if (that == null || that.isNull())
			throw new ComException("Null COM object");
	}

	public IUnknownImpl(CLSID clsid, ClsCtx dwClsContext)
	{
		throw new ComException("CoCreateInstance(" + clsid + ") is not available");
	}

	public IUnknownImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
	{
		this(clsid, dwClsContext);
	}

	/**
	 * Calls the method in the given slot of the object's vtable.
	 */
	protected void invokeStandardVirtualMethod(int index, byte callingConvention, Parameter[] parameters)
	{
		throw new ComException("COM call to slot " + index + " of " + getIID() + " is not available");
	}

	public IID getIID()
	{
		return _iid;
	}

	public boolean isNull()
	{
		return true;
	}

	public void release()
	{
	}

	public Object clone()
	{
		return new IUnknownImpl(this);
	}
}
