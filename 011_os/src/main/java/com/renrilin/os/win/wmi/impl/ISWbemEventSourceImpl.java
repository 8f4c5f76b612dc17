/*
 * Wraps a native WMI event source so that nextEvent and getSecurity_ call vtable slots 7 and 8
 * directly. Each call creates an empty Impl wrapper and passes its address, so the native side
 * stores the returned interface pointer in it, and then returns that wrapper to the caller.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemEventSource;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Int32;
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
 * JNIWrapper implementation for the ISWbemEventSource interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemEventSourceImpl extends IDispatchImpl
  implements ISWbemEventSource {
  private static final IID _iid = IID.create(ISWbemEventSource.INTERFACE_IDENTIFIER);

  public ISWbemEventSourceImpl() {
  }

  protected ISWbemEventSourceImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemEventSourceImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemEventSourceImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  /**
   * Creates the object by class ID, with pUnkOuter as the controlling outer object for COM
   * aggregation.
   */
  public ISWbemEventSourceImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public ISWbemObject nextEvent(Int32 timeoutMs) throws ComException {
    ISWbemObjectImpl result = new ISWbemObjectImpl();
    // timeoutMs is passed by value as the wait limit, and result by address so the native call can
    // store the next event's interface pointer in it.
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{timeoutMs, new Pointer(result)});
    return result;
  }

  public ISWbemSecurity getSecurity_() throws ComException {
    ISWbemSecurityImpl result = new ISWbemSecurityImpl();
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemEventSourceImpl(this);
  }
}
