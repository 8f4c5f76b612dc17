/*
 * Wraps a WMI object collection as an IDispatch proxy on slots 7 to 11, in the order the methods
 * appear. Elements can be fetched by path through item or by position through itemIndex. Both
 * return an ISWbemObjectImpl filled by the native call. The count, the enumerator and the security
 * settings come back the same way, through out-parameter holders.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemObjectSet interface.
 */
public class ISWbemObjectSetImpl extends IDispatchImpl
  implements ISWbemObjectSet {
  public static final String INTERFACE_IDENTIFIER = "{76A6415F-CB41-11D1-8B02-00600806D9B6}";
  private static final IID _iid = IID.create("{76A6415F-CB41-11D1-8B02-00600806D9B6}");


  public ISWbemObjectSetImpl() {
  }

  protected ISWbemObjectSetImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemObjectSetImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemObjectSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemObjectSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * Returns the enumerator as a plain IUnknownImpl rather than a typed interface.
   */
  public IUnknown get_NewEnum() throws ComException {
    IUnknownImpl pUnk = new IUnknownImpl();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{pUnk == null ? PTR_NULL : new Pointer(pUnk)});
    return pUnk;
  }

  /**
   * Lookup by object path: the path goes read-only through Const, flags go by value and the result
   * comes back through a pointer.
   */
  public ISWbemObject item(BStr strObjectPath, Int32 iFlags) throws ComException {
    ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{strObjectPath
      == null ? PTR_NULL : new Const(strObjectPath), iFlags, objWbemObject == null
      ? PTR_NULL : new Pointer(objWbemObject)});
    return objWbemObject;
  }

  public Int32 getCount() throws ComException {
    Int32 iCount = new Int32();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{iCount == null ? PTR_NULL : new Pointer(iCount)});
    return iCount;
  }

  /**
   * The security settings come back as a new ISWbemSecurityImpl wrapping the interface pointer
   * that the call writes.
   */
  public ISWbemSecurity getSecurity_() throws ComException {
    ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{objWbemSecurity
      == null ? PTR_NULL : new Pointer(objWbemSecurity)});
    return objWbemSecurity;
  }

  /**
   * lIndex is sent as a raw Int32 with no range check here, so any bound is enforced only by the
   * COM method.
   */
  public ISWbemObject itemIndex(Int32 lIndex) throws ComException {
    ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{lIndex,
      objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject)});
    return objWbemObject;
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemObjectSetImpl(this);
  }
}
