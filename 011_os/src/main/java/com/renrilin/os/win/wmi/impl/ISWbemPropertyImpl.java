/*
 * Wraps a native WMI property. It reads and writes the value, and reads the name, locality,
 * origin, CIM type, qualifiers and array flag, through vtable slots 7 to 14. Getters allocate an
 * empty holder, pass it by address for the native call to fill, and return it. Setters pass the
 * value as a const pointer. Both setValue overloads use slot 8: one for a single Variant and one
 * for an array.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.renrilin.os.win.wmi.WbemCimtypeEnum;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemProperty interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemPropertyImpl extends IDispatchImpl
  implements ISWbemProperty {
  private static final IID _iid = IID.create(ISWbemProperty.INTERFACE_IDENTIFIER);

  public ISWbemPropertyImpl() {
  }

  protected ISWbemPropertyImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemPropertyImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemPropertyImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemPropertyImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public Variant getValue() throws ComException {
    Variant result = new Variant();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public void setValue(Variant value) throws ComException {
    // A null value is sent as a null pointer, not as a pointer to an empty Variant.
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{value == null ? PTR_NULL : new Pointer.Const(value)});
  }

  public void setValue(Variant[] value) throws ComException {
    // The Variants are wrapped in a PrimitiveArray and sent behind a const pointer to the same
    // slot as the single-value form.
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{new Pointer.Const(new PrimitiveArray(value))});
  }

  public BStr getName() throws ComException {
    BStr result = new BStr();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public VariantBool getIsLocal() throws ComException {
    VariantBool result = new VariantBool();
    // Boolean results arrive as VariantBool holders, not as Java booleans.
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public BStr getOrigin() throws ComException {
    BStr result = new BStr();
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public WbemCimtypeEnum getCIMType() throws ComException {
    WbemCimtypeEnum result = new WbemCimtypeEnum();
    // The code comes back as a WbemCimtypeEnum, whose constants name common values such as
    // wbemCimtypeString (8) or wbemCimtypeUint64 (21).
    invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemQualifierSet getQualifiers_() throws ComException {
    ISWbemQualifierSetImpl result = new ISWbemQualifierSetImpl();
    // The qualifier set is returned as an ISWbemQualifierSetImpl wrapper that the native call
    // fills through the pointer.
    invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public VariantBool getIsArray() throws ComException {
    VariantBool result = new VariantBool();
    invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemPropertyImpl(this);
  }
}
