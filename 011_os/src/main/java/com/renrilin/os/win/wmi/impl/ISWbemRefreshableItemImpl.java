/*
 * Reads a native ISWbemRefreshableItem's properties through slots 7 to 11 and removes it through
 * slot 12. Each getter creates an empty Java value or wrapper and passes it as the one out
 * Pointer. It returns that object once the native call has filled it. Interface results come back
 * as ISWbemRefresherImpl, ISWbemObjectExImpl or ISWbemObjectSetImpl.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemRefreshableItem;
import com.renrilin.os.win.wmi.ISWbemRefresher;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemRefreshableItem interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemRefreshableItemImpl extends IDispatchImpl
  implements ISWbemRefreshableItem {
  /**
   * Built once from the interface identifier string; getIID hands every caller this same instance.
   */
  private static final IID _iid = IID.create(ISWbemRefreshableItem.INTERFACE_IDENTIFIER);

  public ISWbemRefreshableItemImpl() {
  }

  protected ISWbemRefreshableItemImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemRefreshableItemImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemRefreshableItemImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemRefreshableItemImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public Int32 getIndex() throws ComException {
    Int32 result = new Int32();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemRefresher getRefresher() throws ComException {
    ISWbemRefresherImpl result = new ISWbemRefresherImpl();
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  /**
   * The flag comes back as a VariantBool, not a Java boolean, so callers read it through that
   * type.
   */
  public VariantBool getIsSet() throws ComException {
    VariantBool result = new VariantBool();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  /**
   * Slot 10's result is always wrapped as ISWbemObjectExImpl; getObjectSet reads the other result
   * through slot 11.
   */
  public ISWbemObjectEx getObject() throws ComException {
    ISWbemObjectExImpl result = new ISWbemObjectExImpl();
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemObjectSet getObjectSet() throws ComException {
    ISWbemObjectSetImpl result = new ISWbemObjectSetImpl();
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  /**
   * Slot 12 is the only call here without an out pointer: just the flags word goes down, and
   * nothing is returned.
   */
  public void remove(Int32 iFlags) throws ComException {
    invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{iFlags});
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Copies through the protected IUnknownImpl constructor, passing this wrapper as the source.
   */
  public Object clone() {
    return new ISWbemRefreshableItemImpl(this);
  }
}
