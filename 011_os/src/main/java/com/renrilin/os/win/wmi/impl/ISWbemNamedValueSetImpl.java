/*
 * Wraps a WMI named-value collection as an IDispatch proxy. Each method maps to one vtable slot,
 * from 7 for the enumerator to 13 for deleting all entries. Inputs go by value or wrapped in
 * Const. Results come back through pointers to freshly allocated holders that the native call
 * fills. If a call fails, the ComException propagates and no holder is returned.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemNamedValueSet interface.
 */
public class ISWbemNamedValueSetImpl extends IDispatchImpl
  implements ISWbemNamedValueSet {
  public static final String INTERFACE_IDENTIFIER = "{CF2376EA-CE8C-11D1-8B05-00600806D9B6}";
  private static final IID _iid = IID.create("{CF2376EA-CE8C-11D1-8B05-00600806D9B6}");


  public ISWbemNamedValueSetImpl() {
  }

  protected ISWbemNamedValueSetImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemNamedValueSetImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemNamedValueSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemNamedValueSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * The enumerator comes back as a plain IUnknownImpl, not a typed enumeration interface.
   */
  public IUnknown get_NewEnum() throws ComException {
    IUnknownImpl pUnk = new IUnknownImpl();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{pUnk == null ? PTR_NULL : new Pointer(pUnk)});
    return pUnk;
  }

  /**
   * The name goes in read-only through Const and iFlags goes by value. The last parameter points
   * to an empty ISWbemNamedValueImpl that the call fills.
   */
  public ISWbemNamedValue item(BStr strName, Int32 iFlags) throws ComException {
    ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
    invokeStandardVirtualMethod(8, (byte) 2,
      new Parameter[]{strName == null ? PTR_NULL : new Const(strName), iFlags, objWbemNamedValue == null
        ? PTR_NULL : new Pointer(objWbemNamedValue)});
    return objWbemNamedValue;
  }

  /**
   * The count is written into a fresh Int32 on every call, so each call queries the native
   * collection again instead of reusing an earlier result.
   */
  public Int32 getCount() throws ComException {
    Int32 iCount = new Int32();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{iCount == null ? PTR_NULL : new Pointer(iCount)});
    return iCount;
  }

  /**
   * Parameters are passed in slot order: name, value, flags, result. Reordering the Parameter
   * array would misalign them with the native method.
   */
  public ISWbemNamedValue add(BStr strName, Variant varValue, Int32 iFlags) throws ComException {
    ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{strName == null
      ? PTR_NULL : new Const(strName), varValue == null ? PTR_NULL : new Pointer.Const(varValue), iFlags,
      objWbemNamedValue == null ? PTR_NULL : new Pointer(objWbemNamedValue)});
    return objWbemNamedValue;
  }

  /**
   * Array form of add on the same slot 10. The Variants are packed into a PrimitiveArray and
   * passed read-only in place of the single value.
   */
  public ISWbemNamedValue add(BStr strName, Variant[] varValue, Int32 iFlags) throws ComException {
    ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
    PrimitiveArray varValueArray = new PrimitiveArray(varValue);

    invokeStandardVirtualMethod(10, (byte) 2,
      new Parameter[]{strName == null ? PTR_NULL : new Const(strName), varValueArray == null ? PTR_NULL
        : new Pointer.Const(varValueArray), iFlags, objWbemNamedValue == null ? PTR_NULL
        : new Pointer(objWbemNamedValue)});
    return objWbemNamedValue;
  }

  public void remove(BStr strName, Int32 iFlags) throws ComException {
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{strName == null
      ? PTR_NULL : new Const(strName), iFlags});
  }

  /**
   * Unlike clone, which only makes another Java wrapper, this asks the COM object itself on slot
   * 12 for a copy. The result is wrapped in a new set wrapper.
   */
  public ISWbemNamedValueSet invokeClone() throws ComException {
    ISWbemNamedValueSetImpl objWbemNamedValueSet = new ISWbemNamedValueSetImpl();
    invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{objWbemNamedValueSet
      == null ? PTR_NULL : new Pointer(objWbemNamedValueSet)});
    return objWbemNamedValueSet;
  }

  /**
   * Slot 13 takes no arguments, so an empty Parameter array is passed.
   */
  public void deleteAll() throws ComException {
    invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{});
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemNamedValueSetImpl(this);
  }

}
