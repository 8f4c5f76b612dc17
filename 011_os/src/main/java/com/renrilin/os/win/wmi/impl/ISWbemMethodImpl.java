/*
 * Wraps a native WMI method interface and adds no calls of its own to those inherited from
 * IDispatchImpl; ISWbemMethodSetImpl.item returns instances of it. The constructors either wrap an
 * existing interface pointer or create the object from a class ID, optionally under an outer
 * object.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethod;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemMethod interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemMethodImpl extends IDispatchImpl
  implements ISWbemMethod {
  private static final IID _iid = IID.create(ISWbemMethod.INTERFACE_IDENTIFIER);

  /**
   * Leaves the wrapper empty, so a native call can store an interface pointer in it through a
   * Pointer, as ISWbemMethodSetImpl.item does.
   */
  public ISWbemMethodImpl() {
  }

  protected ISWbemMethodImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemMethodImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemMethodImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemMethodImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemMethodImpl(this);
  }
}
