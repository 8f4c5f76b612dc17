/*
 * Wraps one native WMI scripting object behind its COM vtable so Java code can call its
 * operations, whose names follow the SWbem scripting API: put, delete, instances, subclasses,
 * associators, references, method execution, cloning, text export, spawning, comparison and the
 * property, qualifier, method, path and security getters. Every public operation builds a
 * Parameter array in the native argument order and hands it to the inherited
 * invokeStandardVirtualMethod with a fixed slot number. Object and string inputs become PTR_NULL
 * when null and are otherwise wrapped in Const. Results come back through a Pointer to an empty
 * wrapper created just before the call, which is then returned. Overloads that take an IDispatch
 * array pack it into a ComplexArray and call the same slot as the single-object form.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethodSet;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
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
 * Java JNIWrapper implementation of the ISWbemObject Interface.
 */
public class ISWbemObjectImpl extends IDispatchImpl implements ISWbemObject {
    /**
     * GUID string in brace form, exposed publicly; getIID does not read it, because _iid is built
     * from the constant declared on ISWbemObject rather than from this field.
     */
    public final static String INTERFACE_IDENTIFIER = "{76A6415A-CB41-11D1-8B02-00600806D9B6}";

    /**
     * Built once when the class loads and shared by every instance, so getIID returns the same IID
     * object each time instead of parsing the string again.
     */
    private final static IID _iid = IID.create(ISWbemObject.INTERFACE_IDENTIFIER);

    /**
     * Creates new ISWbemObjectImpl instance of ISWbemObjectImpl interface implementation.
     */
    public ISWbemObjectImpl() {
        // Creates a wrapper not yet bound to a native object; the output-returning methods below
        // create such empty wrappers and hand them to the native call by Pointer so the call can
        // fill them in.
        super();
    }

    /**
     * Creates new ISWbemObjectImpl instance for the specified interface implementation.
     *
     * @param that The interface implementation.
     */
    protected ISWbemObjectImpl(final IUnknownImpl that) throws ComException {
        // Protected, so only subclasses and code in this package can wrap an existing
        // implementation this way; clone() at the end of the class passes this to a constructor of
        // this class.
        super(that);
    }

    /**
     * Queries the iunknown interface to create ISWbemObjectImpl interface implementation.
     *
     * @param that The interface implementation.
     */
    public ISWbemObjectImpl(final IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates new interface implementation from the specified CLSID and ClsCtx.
     *
     * @param clsid          The clsid.
     * @param dwClsContext   The ClsCtx.
     */
    public ISWbemObjectImpl(final CLSID clsid, final ClsCtx dwClsContext) throws ComException {
        // Creates the native object from the class ID in the given context rather than wrapping
        // one that already exists; the next constructor does the same but also passes pUnkOuter on
        // as the outer unknown.
        super(clsid, dwClsContext);
    }

    /**
     * Creates new interface implementation from the specified CLSID and ClsCtx. Is used for aggregation.
     *
     * @param clsid          The clsid.
     * @param pUnkOuter      The outer unknown.
     * @param dwClsContext The ClsCtx.
     */
    public ISWbemObjectImpl(final CLSID clsid, final IUnknownImpl pUnkOuter, final ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Calls vtable slot 7, the first slot after the seven that IUnknown and IDispatch occupy (0 to
     * 6). Each synchronous operation takes an odd slot from 7 to 19, and its Async form takes the
     * next even slot. All overloads of one operation share a slot, so changing a number here would
     * call a different native method.
     */
    public ISWbemObjectPath put_(final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        // Empty wrapper that receives the result: it goes last in the argument array as a Pointer
        // so the native call can write the returned path into it, and this same object is then
        // returned.
        ISWbemObjectPath objWbemObjectPath = new ISWbemObjectPathImpl();
        // The argument order must match the native signature: flags first, then the named value
        // set or PTR_NULL when it is null, then the out pointer. A non-null objWbemNamedValueSet
        // is cast to Parameter, so an IDispatch that is not also a Parameter throws
        // ClassCastException before any native call. The byte 2 is passed unchanged by every
        // method in this class.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemObjectPath == null ? PTR_NULL : new Pointer((ISWbemObjectPathImpl)objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * Same native slot 7 as the single-object form. Only the named value set is given as an array;
     * it is packed into one ComplexArray and passed through Const in the same second position.
     */
    public ISWbemObjectPath put_(final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ISWbemObjectPath objWbemObjectPath = new ISWbemObjectPathImpl();

        // Casting the array itself to Parameter[] succeeds only when the array's runtime component
        // type is a subtype of Parameter; otherwise ClassCastException is thrown here, whatever
        // the elements are, and no native call is made.
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        // Any ComException from the invoke propagates out of this method, so the caller never
        // receives the path wrapper created above.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemObjectPath == null ? PTR_NULL : new Pointer((ISWbemObjectPathImpl)objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * Slot 8 takes four inputs in the order sink, flags, named value set, async context, and each
     * null object argument is replaced by PTR_NULL. There is no out pointer and nothing is read
     * back, so the method returns void.
     */
    public void putAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink-as-array variant. Each putAsync_ overload turns at most one of its three IDispatch
     * arguments into a ComplexArray, and no overload accepts two arrays at once.
     */
    public void putAsync_(final IDispatch objWbemSink[], final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        // Packed before the argument array is built, then placed first, in the sink position.
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(8, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Here the named value set, third in the native order, is the array argument; sink and context
     * keep their single-object handling.
     */
    public void putAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(8, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Here the async context, last in the native order, is the array argument.
     */
    public void putAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(8, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 9 takes just the flags and the named value set. With no out pointer nothing is read
     * back, and any ComException from the invoke propagates to the caller.
     */
    public void delete_(final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        invokeStandardVirtualMethod(9, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)});
    }

    /**
     * Slot 9 again, with the named value set packed into a ComplexArray in the second position.
     */
    public void delete_(final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(9, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray)});
    }

    /**
     * Slot 10, the Async form of delete_. It uses the same four-argument order as putAsync_ (sink,
     * flags, named value set, context) and likewise has four overloads: one plain, and one for
     * each argument that may be given as an array.
     */
    public void deleteAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(10, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink given as an array, placed first.
     */
    public void deleteAsync_(final IDispatch objWbemSink[], final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(10, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Named value set given as an array, third position.
     */
    public void deleteAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(10, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Async context given as an array, last position.
     */
    public void deleteAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(10, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 11 fills a fresh ISWbemObjectSetImpl through the trailing Pointer, mirroring put_ but
     * with an object set as the result. iFlags is passed as given with no null substitution,
     * unlike the object and string arguments.
     */
    public ISWbemObjectSet instances_(final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Array form of instances_ at the same slot. If the array cast below throws, that happens
     * before any native call and the new set is never returned.
     */
    public ISWbemObjectSet instances_(final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();

        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(11, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 12, the Async form of instances_. It takes sink, flags, named value set and context in
     * that order and returns nothing.
     */
    public void instancesAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink given as an array at slot 12.
     */
    public void instancesAsync_(final IDispatch objWbemSink[], final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Named value set given as an array at slot 12.
     */
    public void instancesAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Async context given as an array at slot 12.
     */
    public void instancesAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 13 has the same shape as instances_ at slot 11: flags, named value set, then a Pointer
     * to a new object set that the call fills and this method returns.
     */
    public ISWbemObjectSet subclasses_(final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Array form of subclasses_; only the named value set may be an array.
     */
    public ISWbemObjectSet subclasses_(final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();

        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(13, (byte)2, new Parameter[] {iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 14, the Async form of subclasses_. It has the same four inputs as the other Async
     * methods so far and no out pointer.
     */
    public void subclassesAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(14, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink given as an array at slot 14.
     */
    public void subclassesAsync_(final IDispatch objWbemSink[], final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(14, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Named value set given as an array at slot 14.
     */
    public void subclassesAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(14, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Async context given as an array at slot 14.
     */
    public void subclassesAsync_(final IDispatch objWbemSink, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(14, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 15 takes four strings (strAssocClass, strResultClass, strResultRole, strRole), the two
     * VariantBool switches, the two qualifier strings, then flags, named value set and the out
     * pointer, in exactly that order. Each null BStr becomes PTR_NULL, but the VariantBool and
     * Int32 values are passed directly with no null check.
     */
    public ISWbemObjectSet associators_(final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();
        // Count check: 4 BStr + 2 VariantBool + 2 BStr + iFlags + named value set + Pointer = 11
        // entries. Dropping or swapping one would shift every later value into the wrong native
        // parameter.
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[] {strAssocClass == null ? PTR_NULL : new Const(strAssocClass), strResultClass == null ? PTR_NULL : new Const(strResultClass), strResultRole == null ? PTR_NULL : new Const(strResultRole), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier), strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Array form of associators_ at slot 15; only the last input, the named value set, may be an
     * array.
     */
    public ISWbemObjectSet associators_(final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();

        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(15, (byte)2, new Parameter[] {strAssocClass == null ? PTR_NULL : new Const(strAssocClass), strResultClass == null ? PTR_NULL : new Const(strResultClass), strResultRole == null ? PTR_NULL : new Const(strResultRole), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier), strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 16 puts the sink before the same nine filter inputs and flags, and adds the named value
     * set and context after them: 12 entries, with no out pointer and a void return.
     */
    public void associatorsAsync_(final IDispatch objWbemSink, final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(16, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strAssocClass == null ? PTR_NULL : new Const(strAssocClass), strResultClass == null ? PTR_NULL : new Const(strResultClass), strResultRole == null ? PTR_NULL : new Const(strResultRole), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier), strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink given as an array, first of the 12 entries.
     */
    public void associatorsAsync_(final IDispatch objWbemSink[], final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(16, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), strAssocClass == null ? PTR_NULL : new Const(strAssocClass), strResultClass == null ? PTR_NULL : new Const(strResultClass), strResultRole == null ? PTR_NULL : new Const(strResultRole), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier), strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Named value set given as an array, eleventh of the 12 entries.
     */
    public void associatorsAsync_(final IDispatch objWbemSink, final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(16, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strAssocClass == null ? PTR_NULL : new Const(strAssocClass), strResultClass == null ? PTR_NULL : new Const(strResultClass), strResultRole == null ? PTR_NULL : new Const(strResultRole), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier), strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Async context given as an array, last of the 12 entries.
     */
    public void associatorsAsync_(final IDispatch objWbemSink, final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(16, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strAssocClass == null ? PTR_NULL : new Const(strAssocClass), strResultClass == null ? PTR_NULL : new Const(strResultClass), strResultRole == null ? PTR_NULL : new Const(strResultRole), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier), strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 17 uses a narrower form of the associators_ layout: strResultClass, strRole, the two
     * VariantBool switches, strRequiredQualifier, flags, named value set and the out pointer, 8
     * entries in all.
     */
    public ISWbemObjectSet references_(final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte)2, new Parameter[] {strResultClass == null ? PTR_NULL : new Const(strResultClass), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Array form of references_ at slot 17, with the named value set as the seventh entry.
     */
    public ISWbemObjectSet references_(final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ISWbemObjectSet objWbemObjectSet = new ISWbemObjectSetImpl();

        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(17, (byte)2, new Parameter[] {strResultClass == null ? PTR_NULL : new Const(strResultClass), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemObjectSet == null ? PTR_NULL : new Pointer((ISWbemObjectSetImpl)objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 18 takes the sink, the same seven inputs as references_ and then the context: 9
     * entries, with no out pointer.
     */
    public void referencesAsync_(final IDispatch objWbemSink, final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(18, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strResultClass == null ? PTR_NULL : new Const(strResultClass), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink given as an array, first of the 9 entries.
     */
    public void referencesAsync_(final IDispatch objWbemSink[], final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(18, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), strResultClass == null ? PTR_NULL : new Const(strResultClass), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Named value set given as an array, eighth of the 9 entries.
     */
    public void referencesAsync_(final IDispatch objWbemSink, final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(18, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strResultClass == null ? PTR_NULL : new Const(strResultClass), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Async context given as an array, last of the 9 entries.
     */
    public void referencesAsync_(final IDispatch objWbemSink, final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(18, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strResultClass == null ? PTR_NULL : new Const(strResultClass), strRole == null ? PTR_NULL : new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 19 takes the method name, the input-parameters object, flags and the named value set,
     * then a Pointer to a new ISWbemObjectImpl that receives the output parameters. It has three
     * overloads because either the in-parameters or the named value set may be an array.
     */
    public ISWbemObject execMethod_(final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObject objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte)2, new Parameter[] {strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemOutParameters == null ? PTR_NULL : new Pointer((ISWbemObjectImpl)objWbemOutParameters)});
        return objWbemOutParameters;
    }

    /**
     * In-parameters given as an array, second position; the output still comes back through the
     * trailing Pointer.
     */
    public ISWbemObject execMethod_(final BStr strMethodName, final IDispatch objWbemInParameters[], final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObject objWbemOutParameters = new ISWbemObjectImpl();

        ComplexArray objWbemInParametersArray = new ComplexArray((Parameter[])objWbemInParameters);

        invokeStandardVirtualMethod(19, (byte)2, new Parameter[] {strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParametersArray == null ? PTR_NULL : new Const(objWbemInParametersArray), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemOutParameters == null ? PTR_NULL : new Pointer((ISWbemObjectImpl)objWbemOutParameters)});
        return objWbemOutParameters;
    }

    /**
     * Named value set given as an array, fourth position.
     */
    public ISWbemObject execMethod_(final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags, final IDispatch objWbemNamedValueSet[]) throws ComException {
        ISWbemObject objWbemOutParameters = new ISWbemObjectImpl();

        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(19, (byte)2, new Parameter[] {strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemOutParameters == null ? PTR_NULL : new Pointer((ISWbemObjectImpl)objWbemOutParameters)});
        return objWbemOutParameters;
    }

    /**
     * Slot 20 takes six entries (sink, method name, in-parameters, flags, named value set,
     * context) and has five overloads: the plain form plus one for each of the four IDispatch
     * arguments given as an array.
     */
    public void execMethodAsync_(final IDispatch objWbemSink, final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(20, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Sink given as an array, first position.
     */
    public void execMethodAsync_(final IDispatch objWbemSink[], final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);

        invokeStandardVirtualMethod(20, (byte)2, new Parameter[] {objWbemSinkArray == null ? PTR_NULL : new Const(objWbemSinkArray), strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * In-parameters given as an array, third position.
     */
    public void execMethodAsync_(final IDispatch objWbemSink, final BStr strMethodName, final IDispatch objWbemInParameters[], final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemInParametersArray = new ComplexArray((Parameter[])objWbemInParameters);

        invokeStandardVirtualMethod(20, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParametersArray == null ? PTR_NULL : new Const(objWbemInParametersArray), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Named value set given as an array, fifth position.
     */
    public void execMethodAsync_(final IDispatch objWbemSink, final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags, final IDispatch objWbemNamedValueSet[], final IDispatch objWbemAsyncContext) throws ComException {
        ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);

        invokeStandardVirtualMethod(20, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSetArray == null ? PTR_NULL : new Const(objWbemNamedValueSetArray), objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Async context given as an array, last position.
     */
    public void execMethodAsync_(final IDispatch objWbemSink, final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext[]) throws ComException {
        ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);

        invokeStandardVirtualMethod(20, (byte)2, new Parameter[] {objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink), strMethodName == null ? PTR_NULL : new Const(strMethodName), objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContextArray == null ? PTR_NULL : new Const(objWbemAsyncContextArray)});
    }

    /**
     * Slot 21 asks the native object for a copy and returns it in a fresh wrapper. This differs
     * from clone() at the end of the class, which makes no native call and instead passes this to
     * a constructor.
     */
    public ISWbemObject clone_() throws ComException {
        ISWbemObject objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(21, (byte)2, new Parameter[] {objWbemObject == null ? PTR_NULL : new Pointer((ISWbemObjectImpl)objWbemObject)});
        return objWbemObject;
    }

    /**
     * Slot 22 writes a BStr through the Pointer, so the caller gets back the BStr object the call
     * filled rather than a Java String.
     */
    public BStr getObjectText_(final Int32 iFlags) throws ComException {
        BStr strObjectText = new BStr();
        invokeStandardVirtualMethod(22, (byte)2, new Parameter[] {iFlags, strObjectText == null ? PTR_NULL : new Pointer(strObjectText)});
        return strObjectText;
    }

    /**
     * Slot 23 takes only flags and returns a new ISWbemObjectImpl filled through the out pointer.
     */
    public ISWbemObject spawnDerivedClass_(final Int32 iFlags) throws ComException {
        ISWbemObject objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(23, (byte)2, new Parameter[] {iFlags, objWbemObject == null ? PTR_NULL : new Pointer((ISWbemObjectImpl)objWbemObject)});
        return objWbemObject;
    }

    /**
     * Same shape as spawnDerivedClass_, but at the next slot, 24.
     */
    public ISWbemObject spawnInstance_(final Int32 iFlags) throws ComException {
        ISWbemObject objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(24, (byte)2, new Parameter[] {iFlags, objWbemObject == null ? PTR_NULL : new Pointer((ISWbemObjectImpl)objWbemObject)});
        return objWbemObject;
    }

    /**
     * Slot 25 returns the outcome as a VariantBool filled through the Pointer, so callers test
     * that object rather than a Java boolean. The other object is cast to Parameter like every
     * IDispatch input here.
     */
    public VariantBool compareTo_(final IDispatch objWbemObject, final Int32 iFlags) throws ComException {
        VariantBool bResult = new VariantBool();
        invokeStandardVirtualMethod(25, (byte)2, new Parameter[] {objWbemObject == null ? PTR_NULL : new Const((Parameter)objWbemObject), iFlags, bResult == null ? PTR_NULL : new Pointer(bResult)});
        return bResult;
    }

    /**
     * Array form of compareTo_; the compared objects are packed into a ComplexArray in the first
     * position.
     */
    public VariantBool compareTo_(final IDispatch objWbemObject[], final Int32 iFlags) throws ComException {
        VariantBool bResult = new VariantBool();

        ComplexArray objWbemObjectArray = new ComplexArray((Parameter[])objWbemObject);

        invokeStandardVirtualMethod(25, (byte)2, new Parameter[] {objWbemObjectArray == null ? PTR_NULL : new Const(objWbemObjectArray), iFlags, bResult == null ? PTR_NULL : new Pointer(bResult)});
        return bResult;
    }

    /**
     * Slots 26 to 31 are getters with no inputs. Each passes a single out Pointer to a new wrapper
     * of the expected type and returns that wrapper; qualifiers are at slot 26.
     */
    public ISWbemQualifierSet getQualifiers_() throws ComException {
        ISWbemQualifierSet objWbemQualifierSet = new ISWbemQualifierSetImpl();
        invokeStandardVirtualMethod(26, (byte)2, new Parameter[] {objWbemQualifierSet == null ? PTR_NULL : new Pointer((ISWbemQualifierSetImpl)objWbemQualifierSet)});
        return objWbemQualifierSet;
    }

    /**
     * Property set getter at slot 27.
     */
    public ISWbemPropertySet getProperties_() throws ComException {
        ISWbemPropertySet objWbemPropertySet = new ISWbemPropertySetImpl();
        invokeStandardVirtualMethod(27, (byte)2, new Parameter[] {objWbemPropertySet == null ? PTR_NULL : new Pointer((ISWbemPropertySetImpl)objWbemPropertySet)});
        return objWbemPropertySet;
    }

    /**
     * Method set getter at slot 28.
     */
    public ISWbemMethodSet getMethods_() throws ComException {
        ISWbemMethodSet objWbemMethodSet = new ISWbemMethodSetImpl();
        invokeStandardVirtualMethod(28, (byte)2, new Parameter[] {objWbemMethodSet == null ? PTR_NULL : new Pointer((ISWbemMethodSetImpl)objWbemMethodSet)});
        return objWbemMethodSet;
    }

    /**
     * Slot 29 returns the derivation as a generic Variant rather than a typed wrapper, so the
     * caller must inspect what the Variant holds.
     */
    public Variant getDerivation_() throws ComException {
        Variant derivation = new Variant();
        invokeStandardVirtualMethod(29, (byte)2, new Parameter[] {derivation == null ? PTR_NULL : new Pointer(derivation)});
        return derivation;
    }

    /**
     * Object path getter at slot 30, the same result type that put_ returns.
     */
    public ISWbemObjectPath getPath_() throws ComException {
        ISWbemObjectPath objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(30, (byte)2, new Parameter[] {objWbemObjectPath == null ? PTR_NULL : new Pointer((ISWbemObjectPathImpl)objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * Security getter at slot 31, the highest slot this class calls.
     */
    public ISWbemSecurity getSecurity_() throws ComException {
        ISWbemSecurity objWbemSecurity = new ISWbemSecurityImpl();
        invokeStandardVirtualMethod(31, (byte)2, new Parameter[] {objWbemSecurity == null ? PTR_NULL : new Pointer((ISWbemSecurityImpl)objWbemSecurity)});
        return objWbemSecurity;
    }

    /**
     * Returns the identifier (IID) of the interface implemented by this object.
     *
     * @return IID of the interface implemented by this object
     */
    public IID getIID() {
        // Returns the shared _iid, so every instance reports the same IID object.
        return _iid;
    }

    public Object clone() {
        // Makes a Java-level copy by passing this to a constructor instead of calling slot 21 as
        // clone_ does. It declares no exception although those constructors declare ComException,
        // which compiles only because ComException is unchecked.
        return new ISWbemObjectImpl(this);
    }
}
