/*
 * Extends the ISWbemObject wrapper with four more COM methods on vtable slots 32 to 35: refresh,
 * reading system properties, rendering the object as text and rebuilding it from text. The refresh
 * and text methods each have two overloads. One takes a single IDispatch context set; the other
 * takes an array packed into a ComplexArray. Both overloads use the same slot. Inputs go as Const
 * values. The two outputs, the property set and the text, come back in freshly allocated holders
 * that the native call fills.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.WbemObjectTextFormatEnum;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * JNIWrapper implementation for the ISWbemObjectEx interface.
 */
public class ISWbemObjectExImpl extends ISWbemObjectImpl
  implements ISWbemObjectEx {
  public static final String INTERFACE_IDENTIFIER = "{269AD56A-8A67-4129-BC8C-0506DCFE9880}";
  /**
   * Must stay in step with INTERFACE_IDENTIFIER. getIID here returns this value in place of the
   * one ISWbemObjectImpl would give, so callers see the extended interface.
   */
  private static final IID _iid = IID.create("{269AD56A-8A67-4129-BC8C-0506DCFE9880}");


  public ISWbemObjectExImpl() {
  }

  protected ISWbemObjectExImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public ISWbemObjectExImpl(IUnknown that) throws ComException {
    super(that);
  }

  public ISWbemObjectExImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public ISWbemObjectExImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * The context set is cast to Parameter so it can be wrapped in Const. A null set is sent as a
   * null pointer.
   */
  public void refresh_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
    invokeStandardVirtualMethod(32, (byte) 2, new Parameter[]{iFlags,
      objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet)});
  }

  /**
   * The IDispatch array is cast to Parameter[] and packed into a ComplexArray. It is then passed
   * read-only on the same slot 32 as the single-set form.
   */
  public void refresh_(Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException {
    ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);

    invokeStandardVirtualMethod(32, (byte) 2, new Parameter[]{iFlags,
      objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray)});
  }

  /**
   * Slot 33 fills an empty ISWbemPropertySetImpl through a pointer, and this method returns it.
   */
  public ISWbemPropertySet getSystemProperties_() throws ComException {
    ISWbemPropertySetImpl objWbemPropertySet = new ISWbemPropertySetImpl();
    invokeStandardVirtualMethod(33, (byte) 2, new Parameter[]{objWbemPropertySet
      == null ? PTR_NULL : new Pointer(objWbemPropertySet)});
    return objWbemPropertySet;
  }

  /**
   * Parameters follow the native order: format, flags, context, output. bsText receives the text
   * through its pointer.
   */
  public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
    BStr bsText = new BStr();
    invokeStandardVirtualMethod(34, (byte) 2, new Parameter[]{iObjectTextFormat, iFlags,
      objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
      bsText == null ? PTR_NULL : new Pointer(bsText)});
    return bsText;
  }

  /**
   * Same slot 34 as the overload above, with several context sets packed into one ComplexArray.
   */
  public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException {
    BStr bsText = new BStr();
    ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);

    invokeStandardVirtualMethod(34, (byte) 2, new Parameter[]{iObjectTextFormat, iFlags,
      objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray),
      bsText == null ? PTR_NULL : new Pointer(bsText)});
    return bsText;
  }

  /**
   * Takes inputs only and returns nothing, so any failure reported by the call shows up only as
   * the ComException.
   */
  public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
    invokeStandardVirtualMethod(35, (byte) 2, new Parameter[]{bsText == null
      ? PTR_NULL : new Const(bsText), iObjectTextFormat, iFlags, objWbemNamedValueSet == null
      ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet)});
  }

  public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException {
    ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);

    invokeStandardVirtualMethod(35, (byte) 2, new Parameter[]{bsText == null
      ? PTR_NULL : new Const(bsText), iObjectTextFormat, iFlags, objWbemNamedValueSetArray
      == null ? PTR_NULL : new Const(objWbemNamedValueSetArray)});
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Uses this class's own constructor, so the copied wrapper keeps the extended type rather than
   * falling back to the base object wrapper.
   */
  public Object clone() {
    return new ISWbemObjectExImpl(this);
  }
}
