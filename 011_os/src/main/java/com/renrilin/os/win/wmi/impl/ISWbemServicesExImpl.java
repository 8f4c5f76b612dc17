package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemServicesEx;
import com.renrilin.os.win.wmi.ISWbemSink;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Wraps the ISWbemServicesEx COM interface on top of the ISWbemServices wrapper. An extended COM
 * interface appends its methods after the base interface's vtable. So slots 26 and 27 here must
 * lie after every slot the inherited wrapper methods use.
 */
public class ISWbemServicesExImpl
        extends ISWbemServicesImpl
        implements ISWbemServicesEx {

    /**
     * This interface identifier 
     */
    public static final String INTERFACE_IDENTIFIER = "{D2F68443-85DC-427E-91D8-366554CC754C}";

    /**
     * This interface identifier represented as {@link IID} object
     */
    private static final IID _iid = IID.create(ISWbemServicesEx.INTERFACE_IDENTIFIER);

    /**
     * Constructs the <code>ISWbemServicesExImpl</code> object
     */
    public ISWbemServicesExImpl() {
    }

    /**
     * Wraps the same COM object as the given implementation. clone relies on this.
     */
    protected ISWbemServicesExImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Wraps an existing COM object obtained elsewhere.
     */
    public ISWbemServicesExImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates a new COM instance of the given class in the given context.
     */
    public ISWbemServicesExImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    /**
     * Same as the two-argument creator, with the outer unknown passed through to the base.
     */
    public ISWbemServicesExImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * The object and value set are passed as Const inputs, and a null becomes a null pointer. The
     * resulting path is written through the pointer into a fresh ISWbemObjectPathImpl.
     */
    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags,
                                       IDispatch objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // Invoke the method.
        invokeStandardVirtualMethod(26, (byte) 2,
                new Parameter[] { objWbemObject == null ? PTR_NULL : new Const((Parameter) objWbemObject),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemObjectPath == null ? PTR_NULL : new Pointer(objWbemObjectPath)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemObjectPath; // Return the function return value.
    }

    /**
     * Uses the same slot 26, with the object marshalled as an array. The array's runtime element
     * type must be assignable to Parameter, or the cast throws ClassCastException.
     */
    public ISWbemObjectPath put(ISWbemObjectEx[] objWbemObject, Int32 iFlags,
                                       IDispatch objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // Convert the input argument to correct data types.
        ComplexArray objWbemObjectArray = new ComplexArray((Parameter[]) objWbemObject);
        // Invoke the method.
        invokeStandardVirtualMethod(26, (byte) 2,
                new Parameter[] { objWbemObjectArray == null ? PTR_NULL : new Const(objWbemObjectArray),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemObjectPath == null ? PTR_NULL : new Pointer(objWbemObjectPath)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemObjectPath; // Return the function return value.
    }

    /**
     * Uses the same slot 26, with the value set marshalled as an array under the same cast rule.
     */
    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags,
                                       IDispatch[] objWbemNamedValueSet)
            throws ComException {
        // Prepare the parameter to be passed to the called method.
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // Convert the input argument to correct data types.
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);
        // Invoke the method.
        invokeStandardVirtualMethod(26, (byte) 2,
                new Parameter[] { objWbemObject == null ? PTR_NULL : new Const((Parameter) objWbemObject),
                                  iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                  objWbemObjectPath == null ? PTR_NULL : new Pointer(objWbemObjectPath)} );
        // Output method's return result, write back updated arguments and return result (if any).
        return objWbemObjectPath; // Return the function return value.
    }

    /**
     * Slot 27 writes nothing back, so no value is returned here.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject,
                                Int32 iFlags, IDispatch objWbemNamedValueSet,
                                IDispatch objWbemAsyncContext)
            throws ComException {
        // The argument order is sink, object, flags, value set, context. Every overload of slot 27
        // must keep this order.
        invokeStandardVirtualMethod(27, (byte) 2,
                new Parameter[] { objWbemSink == null ? PTR_NULL : new Const((Parameter) objWbemSink),
                                  objWbemObject == null ? PTR_NULL : new Const((Parameter) objWbemObject),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)} );
    }

    /**
     * The sink is marshalled as an array, under the Parameter[] cast rule.
     */
    public void putAsync(ISWbemSink[] objWbemSink, ISWbemObjectEx objWbemObject,
                                Int32 iFlags, IDispatch objWbemNamedValueSet,
                                IDispatch objWbemAsyncContext)
            throws ComException {
        // Convert the input argument to correct data types.
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[]) objWbemSink);
        invokeStandardVirtualMethod(27, (byte) 2,
                new Parameter[] { objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray),
                                  objWbemObject == null ? PTR_NULL : new Const((Parameter) objWbemObject),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)} );
    }

    /**
     * The object is marshalled as an array, and the order of the other arguments stays the same.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx[] objWbemObject,
                                Int32 iFlags, IDispatch objWbemNamedValueSet,
                                IDispatch objWbemAsyncContext)
            throws ComException {
        // Convert the input argument to correct data types.
        ComplexArray objWbemObjectArray = new ComplexArray((Parameter[]) objWbemObject);
        invokeStandardVirtualMethod(27, (byte) 2,
                new Parameter[] { objWbemSink == null ? PTR_NULL : new Const((Parameter) objWbemSink),
                                  objWbemObjectArray == null ? PTR_NULL : new Const(objWbemObjectArray),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)} );
    }

    /**
     * The value set is marshalled as an array, in the same argument position.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject,
                                Int32 iFlags, IDispatch[] objWbemNamedValueSet,
                                IDispatch objWbemAsyncContext)
            throws ComException {
        // Convert the input argument to correct data types.
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[]) objWbemNamedValueSet);
        invokeStandardVirtualMethod(27, (byte) 2,
                new Parameter[] { objWbemSink == null ? PTR_NULL : new Const((Parameter) objWbemSink),
                                  objWbemObject == null ? PTR_NULL : new Const((Parameter) objWbemObject),
                                  iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                  objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)} );
    }

    /**
     * The async context is marshalled as an array in the last position.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject,
                                Int32 iFlags, IDispatch objWbemNamedValueSet,
                                IDispatch[] objWbemAsyncContext)
            throws ComException {
        // Convert the input argument to correct data types.
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[]) objWbemAsyncContext);
        invokeStandardVirtualMethod(27, (byte) 2,
                new Parameter[] { objWbemSink == null ? PTR_NULL : new Const((Parameter) objWbemSink),
                                  objWbemObject == null ? PTR_NULL : new Const((Parameter) objWbemObject),
                                  iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                                  objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)} );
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
        return new ISWbemServicesExImpl(this);
    }
}
