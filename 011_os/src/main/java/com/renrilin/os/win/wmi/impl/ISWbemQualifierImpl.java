/*
 * Wraps a native WMI qualifier through vtable slots 7 to 17. It reads and writes the value and the
 * propagation and override flags, and reads the name, locality and amended flag. Getters pass an
 * empty holder by address and return it once the native call has filled it. The flag setters pass
 * their VariantBool by value, while setValue passes a const pointer. Each writable flag has a
 * getter slot followed by its setter slot, so 11/12, 13/14 and 15/16 form pairs.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemQualifier;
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
 * JNIWrapper implementation for the ISWbemQualifier interface. Each method calls its slot of the native
 * vtable; slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class ISWbemQualifierImpl extends IDispatchImpl
  implements ISWbemQualifier {
  private static final IID _iid = IID.create(ISWbemQualifier.INTERFACE_IDENTIFIER);

  public ISWbemQualifierImpl() {
  }

  protected ISWbemQualifierImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemQualifierImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemQualifierImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemQualifierImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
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
    // Uses the same slot 8 as the single-value overload and sends the Variants wrapped in a
    // PrimitiveArray behind a const pointer.
    invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{new Pointer.Const(new PrimitiveArray(value))});
  }

  public BStr getName() throws ComException {
    // The name comes back in a BStr holder that the native call fills.
    BStr result = new BStr();
    invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public VariantBool getIsLocal() throws ComException {
    VariantBool result = new VariantBool();
    invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public VariantBool getPropagatesToSubclass() throws ComException {
    VariantBool result = new VariantBool();
    invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public void setPropagatesToSubclass(VariantBool propagatesToSubclass) throws ComException {
    // The flag goes by value; getPropagatesToSubclass reads it back through slot 11, the slot just
    // before.
    invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{propagatesToSubclass});
  }

  public VariantBool getPropagatesToInstance() throws ComException {
    VariantBool result = new VariantBool();
    invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public void setPropagatesToInstance(VariantBool propagatesToInstance) throws ComException {
    // Same pattern as the subclass flag: the value goes in at slot 14 and is read back through
    // slot 13.
    invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{propagatesToInstance});
  }

  public VariantBool getIsOverridable() throws ComException {
    VariantBool result = new VariantBool();
    invokeStandardVirtualMethod(15, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public void setIsOverridable(VariantBool isOverridable) throws ComException {
    // The value goes in at slot 16 and is read back through getIsOverridable at slot 15.
    invokeStandardVirtualMethod(16, (byte) 2, new Parameter[]{isOverridable});
  }

  public VariantBool getIsAmended() throws ComException {
    VariantBool result = new VariantBool();
    // getIsAmended has no setter here, and slot 17 is the highest slot this wrapper calls.
    invokeStandardVirtualMethod(17, (byte) 2, new Parameter[]{new Pointer(result)});
    return result;
  }

  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemQualifierImpl(this);
  }
}
