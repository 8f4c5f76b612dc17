/*
 * Wraps a native ISWbemQualifierSet so Java can enumerate, look up, count, add and remove WMI
 * qualifiers by name. Each call builds a Parameter array in the native argument order, with any
 * output last as a Pointer to an empty Java wrapper. It passes that array and a slot number to
 * invokeStandardVirtualMethod, then returns the wrapper once the native side has filled it.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemQualifier;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemQualifierSet interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemQualifierSetImpl extends IDispatchImpl
  implements ISWbemQualifierSet {
  private static final IID _iid = IID.create(ISWbemQualifierSet.INTERFACE_IDENTIFIER);

  /**
   * Leaves the wrapper empty; out-parameter calls in this package create wrappers this way and
   * pass them as a Pointer for the native side to fill.
   */
  public ISWbemQualifierSetImpl() {
  }

  protected ISWbemQualifierSetImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemQualifierSetImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemQualifierSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemQualifierSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * Slot 7 gives the set's enumerator as a bare IUnknown, not as a typed enumerator interface.
   */
  public IUnknown get_NewEnum() throws ComException {
    IUnknownImpl result = new IUnknownImpl();
    invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemQualifier item(BStr strName, Int32 iFlags) throws ComException {
    ISWbemQualifierImpl result = new ISWbemQualifierImpl();
    // A null name goes down as PTR_NULL instead of a Const-wrapped BStr, so the native method
    // receives a null string pointer.
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), iFlags, new Pointer(result)});
    return result;
  }

  public Int32 getCount() throws ComException {
    Int32 result = new Int32();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public ISWbemQualifier add(BStr strName, Variant varVal, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags) throws ComException {
    ISWbemQualifierImpl result = new ISWbemQualifierImpl();
    // Slot 10 takes seven arguments in this order: name, value, the three propagation and override
    // flags, the flags word, and the out pointer for the new qualifier; a null value is sent as
    // PTR_NULL.
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), varVal == null ? PTR_NULL : new Pointer.Const(varVal), bPropagatesToSubclass, bPropagatesToInstance, bIsOverridable, iFlags, new Pointer(result)});
    return result;
  }

  /**
   * Uses the same slot as the single-value add, but packs the array into a PrimitiveArray and
   * passes it by const pointer as one argument.
   */
  public ISWbemQualifier add(BStr strName, Variant[] varVal, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags) throws ComException {
    ISWbemQualifierImpl result = new ISWbemQualifierImpl();
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), new Pointer.Const(new PrimitiveArray(varVal)), bPropagatesToSubclass, bPropagatesToInstance, bIsOverridable, iFlags, new Pointer(result)});
    return result;
  }

  public void remove(BStr strName, Int32 iFlags) throws ComException {
    // Slot 11 takes only the name and flags and has no out pointer, so nothing comes back.
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Const(strName), iFlags});
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Builds the copy through the protected IUnknownImpl constructor, with this wrapper as the
   * source.
   */
  public Object clone() {
    return new ISWbemQualifierSetImpl(this);
  }
}
