/*
 * Wraps a single WMI named value, a name paired with a Variant, as a COM IDispatch proxy. Each
 * accessor is forwarded to a fixed vtable slot through invokeStandardVirtualMethod. Getters
 * allocate an empty holder, pass a pointer so the native method can fill it, and return that
 * holder. Setters pass a read-only pointer instead.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;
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
 * JNIWrapper implementation for the ISWbemNamedValue interface.
 */
public class ISWbemNamedValueImpl extends IDispatchImpl
        implements ISWbemNamedValue {
    public static final String INTERFACE_IDENTIFIER = "{76A64164-CB41-11D1-8B02-00600806D9B6}";
    /**
     * Parsed once from the same string as INTERFACE_IDENTIFIER and returned by getIID, so the two
     * must change together.
     */
    private static final IID _iid = IID.create("{76A64164-CB41-11D1-8B02-00600806D9B6}");

    public ISWbemNamedValueImpl() {
    }

    protected ISWbemNamedValueImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemNamedValueImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemNamedValueImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemNamedValueImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slot 7 is the first entry after the seven inherited ones, three from IUnknown and four from
     * IDispatch. Slots 7 to 9 here therefore map to reading the value, writing it and reading the
     * name, in that order.
     */
    public Variant getValue() throws ComException {
        Variant varValue = new Variant();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{varValue == null ? PTR_NULL : new Pointer(varValue)});
        return varValue;
    }

    public void setValue(Variant varValue) throws ComException {
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{varValue == null ? PTR_NULL : new Pointer.Const(varValue)});
    }

    /**
     * Uses the same slot 8 as the single-Variant overload, but sends the whole array wrapped in a
     * PrimitiveArray behind one read-only pointer.
     */
    public void setValue(Variant[] varValue) throws ComException {
        PrimitiveArray varValueArray = new PrimitiveArray(varValue);

        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{varValueArray == null ? PTR_NULL : new Pointer.Const(varValueArray)});
    }

    public BStr getName() throws ComException {
        BStr strName = new BStr();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{strName == null ? PTR_NULL : new Pointer(strName)});
        return strName;
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Builds the copy from this instance through the protected constructor, rather than creating a
     * new COM object from a CLSID.
     */
    public Object clone() {
        return new ISWbemNamedValueImpl(this);
    }
}
