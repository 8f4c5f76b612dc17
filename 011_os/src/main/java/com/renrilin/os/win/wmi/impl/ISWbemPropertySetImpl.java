/*
 * Wraps a native WMI property collection and enumerates, looks up, counts, adds and removes
 * properties through vtable slots 7 to 11. Lookups and additions return ISWbemPropertyImpl
 * wrappers that the native call fills through a pointer. Any null name is sent as a null pointer
 * instead of a const BStr.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.WbemCimtypeEnum;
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
 * JNIWrapper implementation for the ISWbemPropertySet interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemPropertySetImpl extends IDispatchImpl
  implements ISWbemPropertySet {
  private static final IID _iid = IID.create(ISWbemPropertySet.INTERFACE_IDENTIFIER);

  public ISWbemPropertySetImpl() {
  }

  protected ISWbemPropertySetImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemPropertySetImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemPropertySetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemPropertySetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public IUnknown get_NewEnum() throws ComException {
    IUnknownImpl result = new IUnknownImpl();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemProperty item(BStr strName, Int32 iFlags) throws ComException {
    ISWbemPropertyImpl result = new ISWbemPropertyImpl();
    // iFlags goes by value and is passed through unchanged; the found property is stored in
    // result.
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), iFlags, new Pointer(result)});
    return result;
  }

  public Int32 getCount() throws ComException {
    Int32 result = new Int32();
    // Returns a fresh Int32 holder whose value is the count the native call wrote.
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemProperty add(BStr strName, WbemCimtypeEnum iCimType, VariantBool bIsArray, Int32 iFlags) throws ComException {
    ISWbemPropertyImpl result = new ISWbemPropertyImpl();
    // iCimType takes a WbemCimtypeEnum code, for example wbemCimtypeUint32 (19), and bIsArray
    // tells whether the new property holds an array; the created property is returned in result.
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), iCimType, bIsArray, iFlags, new Pointer(result)});
    return result;
  }

  public void remove(BStr strName, Int32 iFlags) throws ComException {
    // Removes by name and returns nothing; iFlags goes by value.
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), iFlags});
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemPropertySetImpl(this);
  }
}
