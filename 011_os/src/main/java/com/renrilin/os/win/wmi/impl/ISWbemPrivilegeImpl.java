/*
 * Wraps a native WMI privilege interface that declares no calls of its own. The constructors
 * either adopt an existing interface pointer or create the object from a class ID in a given
 * activation context.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilege;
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
 * JNIWrapper implementation for the ISWbemPrivilege interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemPrivilegeImpl extends IDispatchImpl
  implements ISWbemPrivilege {
  /**
   * Built once from ISWbemPrivilege.INTERFACE_IDENTIFIER and returned by getIID, so every instance
   * reports the same interface ID.
   */
  private static final IID _iid = IID.create(ISWbemPrivilege.INTERFACE_IDENTIFIER);

  public ISWbemPrivilegeImpl() {
  }

  protected ISWbemPrivilegeImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemPrivilegeImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemPrivilegeImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemPrivilegeImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Goes through the protected constructor and returns a new wrapper of this type built from this
   * object.
   */
  public Object clone() {
    return new ISWbemPrivilegeImpl(this);
  }
}
