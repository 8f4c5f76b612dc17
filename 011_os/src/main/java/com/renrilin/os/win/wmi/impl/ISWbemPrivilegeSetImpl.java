/*
 * Wraps a WMI privilege collection as an IDispatch proxy. Privileges are identified either by a
 * WbemPrivilegeEnum value (item, add, remove) or by a name string (addAsString). Additions take a
 * VariantBool enable flag and return an ISWbemPrivilegeImpl that the native call fills. Slots 7 to
 * 13 follow the declaration order, with addAsString last on slot 13 after deleteAll.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilege;
import com.renrilin.os.win.wmi.ISWbemPrivilegeSet;
import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemPrivilegeSet interface.
 */
public class ISWbemPrivilegeSetImpl extends IDispatchImpl
  implements ISWbemPrivilegeSet {
  public static final String INTERFACE_IDENTIFIER = "{26EE67BF-5804-11D2-8B4A-00600806D9B6}";
  private static final IID _iid = IID.create("{26EE67BF-5804-11D2-8B4A-00600806D9B6}");


  public ISWbemPrivilegeSetImpl() {
  }

  protected ISWbemPrivilegeSetImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemPrivilegeSetImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemPrivilegeSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemPrivilegeSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public IUnknown get_NewEnum() throws ComException {
    IUnknownImpl pUnk = new IUnknownImpl();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{pUnk == null ? PTR_NULL : new Pointer(pUnk)});
    return pUnk;
  }

  /**
   * The enum value is passed by value first, followed by the pointer to the empty privilege
   * wrapper that the call fills.
   */
  public ISWbemPrivilege item(WbemPrivilegeEnum iPrivilege) throws ComException {
    ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{iPrivilege,
      objWbemPrivilege == null ? PTR_NULL : new Pointer(objWbemPrivilege)});
    return objWbemPrivilege;
  }

  public Int32 getCount() throws ComException {
    Int32 iCount = new Int32();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{iCount == null ? PTR_NULL : new Pointer(iCount)});
    return iCount;
  }

  /**
   * Slot 10 takes the privilege, its enabled flag and the out-pointer, in that order. The returned
   * wrapper describes the added entry.
   */
  public ISWbemPrivilege add(WbemPrivilegeEnum iPrivilege, VariantBool bIsEnabled) throws ComException {
    ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{iPrivilege,
      bIsEnabled, objWbemPrivilege == null ? PTR_NULL : new Pointer(objWbemPrivilege)});
    return objWbemPrivilege;
  }

  /**
   * remove and deleteAll return nothing, so their effect can only be seen afterwards through
   * getCount or item.
   */
  public void remove(WbemPrivilegeEnum iPrivilege) throws ComException {
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{iPrivilege});
  }

  public void deleteAll() throws ComException {
    invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{});
  }

  /**
   * Name-based form of add on its own slot 13. The name goes read-only through Const, and the
   * enabled flag is passed as a VariantBool rather than a Java boolean.
   */
  public ISWbemPrivilege addAsString(BStr strPrivilege, VariantBool bIsEnabled) throws ComException {
    ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
    invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{strPrivilege
      == null ? PTR_NULL : new Const(strPrivilege), bIsEnabled, objWbemPrivilege == null
      ? PTR_NULL : new Pointer(objWbemPrivilege)});
    return objWbemPrivilege;
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Makes another Java wrapper from this instance rather than asking COM to copy the privilege
   * set.
   */
  public Object clone() {
    return new ISWbemPrivilegeSetImpl(this);
  }
}
