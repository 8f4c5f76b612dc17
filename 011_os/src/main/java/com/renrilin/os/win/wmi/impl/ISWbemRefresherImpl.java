package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemRefreshableItem;
import com.renrilin.os.win.wmi.ISWbemRefresher;
import com.renrilin.os.win.wmi.ISWbemServicesEx;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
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
 * Wraps the ISWbemRefresher COM interface. Each method calls a fixed vtable slot of the wrapped
 * object. Slots 0 to 6 belong to IUnknown and IDispatch, so this interface's own methods run from
 * 7 to 16 in declaration order. A wrong index calls a different native method with mismatched
 * arguments.
 */
public class ISWbemRefresherImpl
        extends IDispatchImpl
        implements ISWbemRefresher {

    /**
     * This interface identifier 
     */
    public static final String INTERFACE_IDENTIFIER = "{14D8250E-D9C2-11D3-B38F-00105A1F473A}";

    /**
     * This interface identifier represented as {@link IID} object
     */
    private static final IID _iid = IID.create(ISWbemRefresher.INTERFACE_IDENTIFIER);

    /**
     * Constructs the <code>ISWbemRefresherImpl</code> object
     */
    public ISWbemRefresherImpl() {
    }

    /**
     * Wraps the same COM object as the given implementation. clone relies on this.
     */
    protected ISWbemRefresherImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Wraps an existing COM object obtained elsewhere.
     */
    public ISWbemRefresherImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates a new COM instance of the given class in the given context.
     */
    public ISWbemRefresherImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    /**
     * Same as the two-argument creator, with the outer unknown passed through to the base.
     */
    public ISWbemRefresherImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slot 7 is the first slot after IDispatch. The fresh IUnknownImpl is passed by pointer so the
     * native call can fill it. The result is only meaningful once the call returns without
     * throwing.
     */
    public IUnknown get_NewEnum() throws ComException {
        // Prepare the parameter to be passed to the called method.
        IUnknownImpl pUnk = new IUnknownImpl();
        // Invoke the method.
        invokeStandardVirtualMethod(7, (byte) 2,
                new Parameter[] { pUnk == null ? PTR_NULL : new Pointer(pUnk) });
        // Output method's return result, write back updated arguments and return result (if any).
        return pUnk; // Return the function return value.
    }

    /**
     * Returns a new wrapper on every call, so two calls with the same index give distinct Java
     * objects. The index goes by value ahead of the out pointer, matching the native argument
     * order.
     */
    public ISWbemRefreshableItem item(Int32 iIndex) throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Invoke the method.
        invokeStandardVirtualMethod(8, (byte) 2,
                new Parameter[] { iIndex, objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * The count is written into a fresh Int32 through the pointer. Each call makes a new native
     * round trip, and nothing is cached.
     */
    public Int32 getCount() throws ComException {
        // Prepare the parameter to be passed to the called method.
        Int32 iCount = new Int32();
        // Invoke the method.
        invokeStandardVirtualMethod(9, (byte) 2,
                new Parameter[] { iCount == null ? PTR_NULL : new Pointer(iCount) });
        // Output method's return result, write back updated arguments and return result (if any).
        return iCount; // Return the function return value.
    }

    /**
     * Inputs are wrapped in Const and passed as inputs only. A null services, path or value set
     * goes over as a null pointer instead of failing in Java. The item is filled through the last
     * argument, the pointer.
     */
    public ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath,
                                            Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Invoke the method.
        invokeStandardVirtualMethod(10, (byte) 2,
                new Parameter[] { objWbemServices == null ? PTR_NULL : new Const((Parameter) objWbemServices),
                                  bsInstancePath == null ? PTR_NULL : new Const(bsInstancePath),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * Uses the same slot 10 as the single-object overload, and only the services argument is
     * marshalled as an array. The cast needs an array whose runtime element type is a Parameter
     * subtype. Otherwise ClassCastException is thrown before the native call.
     */
    public ISWbemRefreshableItem add(ISWbemServicesEx[] objWbemServices, BStr bsInstancePath,
                                            Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Convert the input argument to correct data types.
        ComplexArray objWbemServicesArray = new ComplexArray((Parameter[]) objWbemServices);
        // Invoke the method.
        invokeStandardVirtualMethod(10, (byte) 2,
                new Parameter[] { objWbemServicesArray == null ? PTR_NULL : new Const(objWbemServicesArray),
                                  bsInstancePath == null ? PTR_NULL : new Const(bsInstancePath),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * Uses the same slot 10, with the value set marshalled as an array. The same array cast rule
     * applies.
     */
    public ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath,
                                            Int32 iFlags, IDispatch[] objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Convert the input argument to correct data types.
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);
        // Invoke the method.
        invokeStandardVirtualMethod(10, (byte) 2,
                new Parameter[] { objWbemServices == null ? PTR_NULL : new Const((Parameter) objWbemServices),
                                  bsInstancePath == null ? PTR_NULL : new Const(bsInstancePath),
                                  iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                  objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * Slot 11 takes a class name instead of an instance path, with the same argument order and
     * null handling as add.
     */
    public ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName,
                                                Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Invoke the method.
        invokeStandardVirtualMethod(11, (byte) 2,
                new Parameter[] { objWbemServices == null ? PTR_NULL : new Const((Parameter) objWbemServices),
                                  bsClassName == null ? PTR_NULL : new Const(bsClassName),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * Array overload of addEnum on slot 11. The services array must pass the Parameter[] cast.
     */
    public ISWbemRefreshableItem addEnum(ISWbemServicesEx[] objWbemServices, BStr bsClassName,
                                                Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Convert the input argument to correct data types.
        ComplexArray objWbemServicesArray = new ComplexArray((Parameter[]) objWbemServices);
        // Invoke the method.
        invokeStandardVirtualMethod(11, (byte) 2,
                new Parameter[] { objWbemServicesArray == null ? PTR_NULL : new Const(objWbemServicesArray),
                                  bsClassName == null ? PTR_NULL : new Const(bsClassName),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * Array overload of addEnum on slot 11 for the value set, under the same cast rule.
     */
    public ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName,
                                                Int32 iFlags, IDispatch[] objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        // Convert the input argument to correct data types.
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);
        // Invoke the method.
        invokeStandardVirtualMethod(11, (byte) 2,
                new Parameter[] { objWbemServices == null ? PTR_NULL : new Const((Parameter) objWbemServices),
                                  bsClassName == null ? PTR_NULL : new Const(bsClassName),
                                  iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                  objWbemRefreshableItem == null ? PTR_NULL : new Pointer(objWbemRefreshableItem)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemRefreshableItem; // Return the function return value.
    }

    /**
     * Both arguments go by value and nothing is written back.
     */
    public void remove(Int32 iIndex, Int32 iFlags) throws ComException {
        invokeStandardVirtualMethod(12, (byte) 2,
                new Parameter[] { iIndex, iFlags } );
    }

    /**
     * The flags are passed straight through, and no check is made here.
     */
    public void refresh(Int32 iFlags) throws ComException {
        invokeStandardVirtualMethod(13, (byte) 2,
                new Parameter[] { iFlags } );
    }

    /**
     * The flag is read into a fresh VariantBool through the pointer. The returned value is a
     * snapshot and does not track later changes.
     */
    public VariantBool getAutoReconnect() throws ComException {
        // Prepare the parameter to be passed to the called method.
        VariantBool bAutoReconnect = new VariantBool();
        // Invoke the method.
        invokeStandardVirtualMethod(14, (byte) 2,
                new Parameter[] { bAutoReconnect == null ? PTR_NULL : new Pointer(bAutoReconnect)});
        // Output method's return result, write back updated arguments and return result (if any).
        return bAutoReconnect; // Return the function return value.
    }

    /**
     * This setter follows its getter in slot order, 14 then 15.
     */
    public void setAutoReconnect(VariantBool bAutoReconnect) throws ComException {
        invokeStandardVirtualMethod(15, (byte) 2,
                new Parameter[] { bAutoReconnect } );
    }

    /**
     * An empty parameter array is still passed, since slot 16 takes no arguments.
     */
    public void deleteAll() throws ComException {
        invokeStandardVirtualMethod(16, (byte) 2,
                new Parameter[] { } );
    }

    /**
     * Returns IID of this interface
     * @return IID of this interface
     */
    public IID getIID() {
        // Every instance returns the same IID, built once when the class loads.
        return _iid;
    }

    /**
     * Returns an object of the same class initialized with the same values as this 
     * object has, i.e. referencing to the same COM object.
     * @return A clone of this object
     */
    public Object clone() {
        // Uses the protected constructor so the copy wraps the same COM object.
        return new ISWbemRefresherImpl(this);
    }
}
