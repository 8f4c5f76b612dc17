/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/** Java wrapper of an automation object. */
public class IDispatchImpl extends IUnknownImpl implements IDispatch
{
	public static final String INTERFACE_IDENTIFIER = "{00020400-0000-0000-C000-000000000046}";
	private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

	public IDispatchImpl()
	{
	}

	protected IDispatchImpl(IUnknownImpl that)
	{
		super(that);
	}

	public IDispatchImpl(IUnknown that)
	{
		super(that);
	}

	public IDispatchImpl(CLSID clsid, ClsCtx dwClsContext)
	{
		super(clsid, dwClsContext);
	}

	public IDispatchImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
	{
		super(clsid, pUnkOuter, dwClsContext);
	}

	public IID getIID()
	{
		return _iid;
	}

	public Object clone()
	{
		return new IDispatchImpl(this);
	}
}
