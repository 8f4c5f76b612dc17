/*
 * Wraps a COM dispatch interface so Java code can call its methods through native virtual-table
 * calls. Each public method packs its arguments into a Parameter array in the fixed order the
 * native method expects. Null string and object arguments become PTR_NULL, inputs are wrapped in
 * Const, and the array goes to invokeStandardVirtualMethod together with the method's slot number.
 * Methods that yield a value first create an empty wrapper of a sibling implementation class. They
 * pass it as a Pointer for the native side to fill and return it once the call completes.
 * Overloads that take an IDispatch array turn that one argument into a ComplexArray and handle
 * every other argument as in the single-object form; the only state is the shared identifier
 * returned by getIID.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemEventSource;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.renrilin.os.win.wmi.ISWbemServices;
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
 * Every interface method is reached by slot number, not by name, so the slot passed to
 * invokeStandardVirtualMethod must match that method's position in the native virtual table.
 * Swapping two numbers would run the wrong native method with mismatched arguments. Under the COM
 * standard slots 0 to 6 belong to IUnknown and IDispatch, so the numbering here starts at 7 and
 * runs without gaps to 25. Each pair of synchronous and asynchronous operations takes two
 * neighbouring slots.
 */
public class ISWbemServicesImpl extends IDispatchImpl implements ISWbemServices {

    /**
     * Public identifier string for the wrapped interface, readable without an instance. getIID
     * does not read this field; it returns _iid, which is built from the constant declared on the
     * implemented interface.
     */
    public static final String INTERFACE_IDENTIFIER = "{76A6415C-CB41-11D1-8B02-00600806D9B6}";
    /**
     * Parsed once when the class loads and shared by every instance. As a result, getIID allocates
     * nothing and always hands back the same IID object.
     */
    private static final IID _iid = IID.create(ISWbemServices.INTERFACE_IDENTIFIER);

    /**
     * Takes no existing COM object. The methods below use the same no-argument pattern for their
     * results: they create an empty sibling wrapper and let the native call fill it through a
     * Pointer.
     */
    public ISWbemServicesImpl() {
    }

    /**
     * This constructor is used in cloning.
     *
     * @param that The COM object whose reference is copied
     * @throws ComException If the reference cannot be obtained
     */
    protected ISWbemServicesImpl(final IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Constructs object from existed COM object and
     * has reference to this COM object.
     *
     * @param that The COM object that from the object starts life
     * @throws ComException If the reference cannot be obtained
     */
    public ISWbemServicesImpl(final IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates a COM object with CLSID and given
     * execution context.
     *
     * @param clsid        Class Identifier of the COM object
     * @param dwClsContext Context for running executable code.
     * @throws com.jniwrapper.win32.com.ComException
     *          If cannot create the COM object with the given
     *          CLSID and execution context
     */
    public ISWbemServicesImpl(final CLSID clsid, final ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    /**
     * Creates a COM object with CLSID and
     * running context, and is a part of aggregation.
     *
     * @param clsid        Class Identifier of the COM object
     * @param pUnkOuter    This parameter indicates whether the object
     *                     is or is not created as part of an aggregate.
     * @param dwClsContext Context for running executable code.
     */
    public ISWbemServicesImpl(final CLSID clsid, final IUnknownImpl pUnkOuter, final ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Synchronous lookup through slot 7. The argument array has exactly four entries, in native
     * order: path, flags, named-value set, and the out slot for the result. A null path or null
     * set is sent as PTR_NULL, so the native side sees an absent argument rather than an empty
     * one.
     */
    public ISWbemObject get(final BStr strObjectPath, final Int32 iFlags,
                            final IDispatch objWbemNamedValueSet)
            throws ComException {
        // Created empty before the call. The native method writes the interface it produces into
        // this wrapper through the Pointer below, so this same object is what the caller receives.
        final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        // objWbemObject was just constructed, so it is never null here and the last entry is
        // always a Pointer to it. The trailing comma in the initializer is legal Java and adds no
        // fifth element. iFlags goes in as given; only string and object arguments are swapped for
        // PTR_NULL.
        invokeStandardVirtualMethod(7,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath), iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject),
        });
        // Reached only if invokeStandardVirtualMethod returns normally. If the call throws, the
        // exception propagates and the caller never receives the unfilled wrapper.
        return objWbemObject;
    }

    /**
     * Same slot 7 call as the form above, but the named-value argument arrives as an array and is
     * sent as one ComplexArray in the third position.
     */
    public ISWbemObject get(final BStr strObjectPath, final Int32 iFlags, final IDispatch[] objWbemNamedValueSet)
            throws ComException {
        final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        // The cast from IDispatch[] to Parameter[] is checked at run time against the array's
        // actual component type. It succeeds only when that component type is assignable to
        // Parameter; otherwise a ClassCastException is thrown before any native call is made.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        // The ComplexArray was created on the line above, so the null test always takes the Const
        // branch. The whole array travels as a single input argument.
        invokeStandardVirtualMethod(7,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath), iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject),
        });
        // Filled in the same way as in the single-object overload; only the wrapping of the third
        // argument differs.
        return objWbemObject;
    }

    /**
     * Asynchronous counterpart of get, through slot 8. It sends five inputs and no out slot, so
     * nothing comes back through this call. The sink leads the array, ahead of the path.
     */
    public void getAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                         final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // Order is sink, path, flags, named-value set, context. For example, with objWbemSink null
        // and everything else supplied, the array becomes PTR_NULL, Const(path), iFlags,
        // Const(set), Const(context).
        invokeStandardVirtualMethod(8,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Overload where only the sink is an array. It becomes a ComplexArray in the first position,
     * while the other four arguments are wrapped exactly as in the single-sink form.
     */
    public void getAsync(final IDispatch[] objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                         final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // A null sink array is passed straight to the ComplexArray constructor, because the null
        // test below only examines the newly built ComplexArray, which is never null. Whatever
        // that constructor does with null decides the outcome.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        // Still slot 8. Choosing the array variant changes only how the first argument is wrapped,
        // not which native method runs.
        invokeStandardVirtualMethod(8,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Here the named-value set is the array argument. Sink, path, flags and context keep their
     * single-object wrapping, and the set stays fourth of five.
     */
    public void getAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                         final IDispatch[] objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // Converted ahead of the call so the array can sit in the argument list as one Parameter.
        // The same run-time cast rule as the other array overloads applies.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(8,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Here the context is the array argument. It remains the fifth and last entry, after the
     * named-value set.
     */
    public void getAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                         final IDispatch objWbemNamedValueSet, final IDispatch[] objWbemAsyncContext)
            throws ComException {
        // Each getAsync overload converts at most one argument to a ComplexArray. A caller holding
        // two arrays has no matching overload and must pass one of them as a single object.
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // The sink, path and set are checked for null one by one here. Any mix of absent arguments
        // is sent as PTR_NULL entries while the array keeps its length of five.
        invokeStandardVirtualMethod(8,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Removes by path through slot 9. It sends three arguments (path, flags, named-value set) with
     * no out slot, and returns nothing.
     */
    public void delete(final BStr strObjectPath, final Int32 iFlags, final IDispatch objWbemNamedValueSet)
            throws ComException {
        // A null path is sent as PTR_NULL and is not rejected in Java. What an absent path means
        // is left entirely to the native implementation.
        invokeStandardVirtualMethod(9,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath), iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
        });
    }

    /**
     * Array form of delete. The named-value array becomes one ComplexArray, still in the third and
     * last position.
     */
    public void delete(final BStr strObjectPath, final Int32 iFlags, final IDispatch[] objWbemNamedValueSet)
            throws ComException {
        // Built before the call. The run-time array cast can throw before anything is sent to the
        // native side.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        // Still slot 9, so both delete overloads reach the same native method and differ only in
        // how the third argument is wrapped.
        invokeStandardVirtualMethod(9,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath), iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
        });
    }

    /**
     * Asynchronous delete through slot 10. It sends five inputs in the order sink, path, flags,
     * named-value set, context, and returns nothing.
     */
    public void deleteAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                            final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // Every object argument is null-checked on its own. A caller may therefore omit any of
        // them, for example the context, and the array still has five entries with PTR_NULL in
        // that place.
        invokeStandardVirtualMethod(10,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of deleteAsync. Only the first entry changes from a single Const to a Const
     * around a ComplexArray.
     */
    public void deleteAsync(final IDispatch[] objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                            final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // Converted before the invoke. If the cast fails, no native call is attempted.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(10,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of deleteAsync. The converted array takes the fourth position, after
     * the flags.
     */
    public void deleteAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                            final IDispatch[] objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        // Slot 10 again. The four deleteAsync overloads share one native method and differ only in
        // which single argument is an array.
        invokeStandardVirtualMethod(10,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of deleteAsync. The converted array is the fifth and last entry.
     */
    public void deleteAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags,
                            final IDispatch objWbemNamedValueSet, final IDispatch[] objWbemAsyncContext)
            throws ComException {
        // The ComplexArray is never null, so the Const branch below is the one always taken for
        // the context.
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        invokeStandardVirtualMethod(10,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Lists instances of a class through slot 11 and returns them as an object-set wrapper. It
     * sends four entries: class name, flags, named-value set, and the out slot.
     */
    public ISWbemObjectSet instancesOf(final BStr strClass, final Int32 iFlags,
                                       final IDispatch objWbemNamedValueSet)
            throws ComException {
        // An empty object-set wrapper that the native call fills through the Pointer at the end of
        // the argument array.
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // The out Pointer must stay last. The native method writes its result into whatever sits
        // in that position, so reordering entries would make it write into an input.
        invokeStandardVirtualMethod(11,
                (byte) 2, new Parameter[]{(strClass == null) ? PTR_NULL : new Const(strClass), iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        // Returned only after a normal return from the call. An exception skips this line and
        // leaves the wrapper unreachable.
        return objWbemObjectSet;
    }

    /**
     * Array form of instancesOf. The named-value array replaces the single set in the third
     * position; the out slot stays fourth.
     */
    public ISWbemObjectSet instancesOf(final BStr strClass, final Int32 iFlags, final IDispatch[] objWbemNamedValueSet)
            throws ComException {
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Created after the result wrapper. If the cast throws here, the already created empty
        // wrapper is simply dropped, since nothing refers to it.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        // Slot 11 as in the single-object overload, with the same four-entry layout.
        invokeStandardVirtualMethod(11,
                (byte) 2, new Parameter[]{(strClass == null) ? PTR_NULL : new Const(strClass), iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Asynchronous instancesOf through slot 12. It sends five inputs (sink, class, flags,
     * named-value set, context) and no out slot.
     */
    public void instancesOfAsync(final IDispatch objWbemSink, final BStr strClass, final Int32 iFlags,
                                 final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // A null class name is sent as PTR_NULL like any other absent string. Java does no check
        // of its own before the native call.
        invokeStandardVirtualMethod(12,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strClass == null) ? PTR_NULL : new Const(strClass),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of instancesOfAsync. Only the first entry is wrapped differently.
     */
    public void instancesOfAsync(final IDispatch[] objWbemSink, final BStr strClass, final Int32 iFlags,
                                 final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // The cast to Parameter[] is checked at run time. It must succeed before the native call
        // is attempted.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(12,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strClass == null) ? PTR_NULL : new Const(strClass),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of instancesOfAsync. The converted array is fourth of five.
     */
    public void instancesOfAsync(final IDispatch objWbemSink, final BStr strClass, final Int32 iFlags,
                                 final IDispatch[] objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(12,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strClass == null) ? PTR_NULL : new Const(strClass),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of instancesOfAsync. The converted array is fifth of five.
     */
    public void instancesOfAsync(final IDispatch objWbemSink, final BStr strClass, final Int32 iFlags,
                                 final IDispatch objWbemNamedValueSet, final IDispatch[] objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // All four instancesOfAsync overloads use slot 12. Which overload a caller reaches depends
        // only on which argument is declared as an array.
        invokeStandardVirtualMethod(12,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strClass == null) ? PTR_NULL : new Const(strClass),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Lists subclasses of a class through slot 13. It has the same four-entry layout as
     * instancesOf (name, flags, named-value set, out slot) and returns a filled object-set
     * wrapper.
     */
    public ISWbemObjectSet subclassesOf(final BStr strSuperclass, final Int32 iFlags,
                                        final IDispatch objWbemNamedValueSet)
            throws ComException {
        // The empty result wrapper. It is bound only when the native method writes into it through
        // the trailing Pointer.
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // A null superclass name becomes PTR_NULL. No Java-side default is substituted.
        invokeStandardVirtualMethod(13,
                (byte) 2, new Parameter[]{(strSuperclass == null) ? PTR_NULL : new Const(strSuperclass), iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Array form of subclassesOf. The named-value array is third, the out slot fourth.
     */
    public ISWbemObjectSet subclassesOf(final BStr strSuperclass, final Int32 iFlags, final IDispatch[] objWbemNamedValueSet)
            throws ComException {
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Converted before the call, so a failing cast prevents the native invocation.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(13,
                (byte) 2, new Parameter[]{(strSuperclass == null) ? PTR_NULL : new Const(strSuperclass), iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Asynchronous subclassesOf through slot 14. It sends five inputs in the order sink,
     * superclass, flags, named-value set, context.
     */
    public void subclassesOfAsync(final IDispatch objWbemSink, final BStr strSuperclass, final Int32 iFlags,
                                  final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        invokeStandardVirtualMethod(14,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strSuperclass == null) ? PTR_NULL : new Const(strSuperclass),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of subclassesOfAsync. The other four entries are as in the single-object
     * form.
     */
    public void subclassesOfAsync(final IDispatch[] objWbemSink, final BStr strSuperclass, final Int32 iFlags,
                                  final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // Never null once built, so the first array entry is always a Const around it.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(14,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strSuperclass == null) ? PTR_NULL : new Const(strSuperclass),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of subclassesOfAsync. The array sits fourth.
     */
    public void subclassesOfAsync(final IDispatch objWbemSink, final BStr strSuperclass, final Int32 iFlags,
                                  final IDispatch[] objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(14,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strSuperclass == null) ? PTR_NULL : new Const(strSuperclass),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of subclassesOfAsync. The array sits fifth and last.
     */
    public void subclassesOfAsync(final IDispatch objWbemSink, final BStr strSuperclass, final Int32 iFlags,
                                  final IDispatch objWbemNamedValueSet, final IDispatch[] objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // Slot 14 is shared by all four subclassesOfAsync overloads.
        invokeStandardVirtualMethod(14,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strSuperclass == null) ? PTR_NULL : new Const(strSuperclass),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Runs a query through slot 15 and returns an object set. Two strings lead the array: the
     * query text, then the query language. For example, with both strings given and the set null,
     * the array is Const(query), Const(language), iFlags, PTR_NULL, Pointer(result).
     */
    public ISWbemObjectSet execQuery(final BStr strQuery, final BStr strQueryLanguage,
                                     final Int32 iFlags, final IDispatch objWbemNamedValueSet)
            throws ComException {
        // The result wrapper. It is filled through the fifth and last entry of the argument array.
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // The two leading strings are checked for null separately. A caller can omit the language
        // alone, and it will be sent as PTR_NULL in the second position.
        invokeStandardVirtualMethod(15,
                (byte) 2, new Parameter[]{(strQuery == null) ? PTR_NULL : new Const(strQuery),                                       (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        // Reached only after the native method has returned normally.
        return objWbemObjectSet;
    }

    /**
     * Array form of execQuery. The named-value array takes the fourth position, ahead of the out
     * slot.
     */
    public ISWbemObjectSet execQuery(final BStr strQuery, final BStr strQueryLanguage,
                                     final Int32 iFlags, final IDispatch[] objWbemNamedValueSet)
            throws ComException {
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Built after the result wrapper. A failing cast here discards that wrapper before any
        // native call.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(15,
                (byte) 2, new Parameter[]{(strQuery == null) ? PTR_NULL : new Const(strQuery),                                       (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Asynchronous query through slot 16. It sends six inputs: sink, query, language, flags,
     * named-value set, context. The flags sit fourth, after both strings rather than after a
     * single path.
     */
    public void execQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final BStr strQueryLanguage,
                               final Int32 lFlags, final IDispatch objWbemNamedValueSet,
                               final IDispatch objWbemAsyncContext) throws ComException {
        // lFlags goes in as given without a null test. Only the sink, strings, set and context are
        // candidates for PTR_NULL.
        invokeStandardVirtualMethod(16,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                lFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of execQueryAsync. The first of six entries becomes a ComplexArray.
     */
    public void execQueryAsync(final IDispatch[] objWbemSink, final BStr strQuery, final BStr strQueryLanguage,
                               final Int32 lFlags, final IDispatch objWbemNamedValueSet,
                               final IDispatch objWbemAsyncContext) throws ComException {
        // The run-time cast to Parameter[] must succeed here, or the query is never sent.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(16,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                lFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of execQueryAsync. The array becomes the fifth of six entries.
     */
    public void execQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final BStr strQueryLanguage,
                               final Int32 lFlags, final IDispatch[] objWbemNamedValueSet,
                               final IDispatch objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(16,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                lFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of execQueryAsync. The array is the sixth and last entry.
     */
    public void execQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final BStr strQueryLanguage,
                               final Int32 lFlags, final IDispatch objWbemNamedValueSet,
                               final IDispatch[] objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // Slot 16 for all four execQueryAsync overloads. The position of each argument is the same
        // in every form.
        invokeStandardVirtualMethod(16,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                lFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Finds associated objects through slot 17. It sends twelve entries: five strings, two
     * VariantBool flags, two more strings, the flags value, the named-value set, and the out slot.
     * Adding or dropping any entry shifts every later argument into the wrong native parameter.
     */
    public ISWbemObjectSet associatorsOf(final BStr strObjectPath, final BStr strAssocClass,
                                         final BStr strResultClass, final BStr strResultRole, final BStr strRole,
                                         final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                         final BStr strRequiredAssocQualifier,
                                         final BStr strRequiredQualifier, final Int32 iFlags,
                                         final IDispatch objWbemNamedValueSet) throws ComException {
        // The empty result wrapper. The native call fills it through the twelfth and final entry.
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // bClassesOnly and bSchemaOnly go in as given, with neither a Const wrapper nor a null
        // test. A null VariantBool would sit in the array as a plain null rather than as PTR_NULL.
        invokeStandardVirtualMethod(17,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        // Returned after a normal return; the set has then been filled by the native side.
        return objWbemObjectSet;
    }

    /**
     * Array form of associatorsOf. Only the eleventh entry, the named-value set, changes to a
     * ComplexArray.
     */
    public ISWbemObjectSet associatorsOf(final BStr strObjectPath, final BStr strAssocClass,
                                         final BStr strResultClass, final BStr strResultRole, final BStr strRole,
                                         final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                         final BStr strRequiredAssocQualifier,
                                         final BStr strRequiredQualifier, final Int32 iFlags,
                                         final IDispatch[] objWbemNamedValueSet) throws ComException {
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Converted before the call. A failing cast stops the method before the native side is
        // reached.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(17,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Asynchronous associatorsOf through slot 18. It sends thirteen inputs: the sink first, then
     * the same eleven query arguments as the synchronous form, then the context. There is no out
     * slot.
     */
    public void associatorsOfAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strAssocClass,
                                   final BStr strResultClass, final BStr strResultRole, final BStr strRole,
                                   final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                   final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier,
                                   final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                   final IDispatch objWbemAsyncContext) throws ComException {
        // Each of the seven string arguments is null-checked on its own. Leaving out, say, only
        // strResultRole sends PTR_NULL in the fifth position while every other entry keeps its
        // place.
        invokeStandardVirtualMethod(18,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of associatorsOfAsync. Only the first of thirteen entries is wrapped
     * differently.
     */
    public void associatorsOfAsync(final IDispatch[] objWbemSink, final BStr strObjectPath, final BStr strAssocClass,
                                   final BStr strResultClass, final BStr strResultRole, final BStr strRole,
                                   final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                   final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier,
                                   final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                   final IDispatch objWbemAsyncContext) throws ComException {
        // Created ahead of the call. It is never null afterwards, so the Const branch is always
        // taken for the sink.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(18,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of associatorsOfAsync. The array is the twelfth entry.
     */
    public void associatorsOfAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strAssocClass,
                                   final BStr strResultClass, final BStr strResultRole, final BStr strRole,
                                   final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                   final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier,
                                   final Int32 iFlags, final IDispatch[] objWbemNamedValueSet,
                                   final IDispatch objWbemAsyncContext) throws ComException {
        // The cast is checked at run time against the array's component type before the native
        // call.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(18,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of associatorsOfAsync. The array is the thirteenth and last entry.
     */
    public void associatorsOfAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strAssocClass,
                                   final BStr strResultClass, final BStr strResultRole, final BStr strRole,
                                   final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                   final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier,
                                   final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                   final IDispatch[] objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // Slot 18 is shared by all four associatorsOfAsync overloads.
        invokeStandardVirtualMethod(18,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Finds referencing objects through slot 19. It sends nine entries: path, result class, role,
     * the two VariantBool flags, required qualifier, flags value, named-value set, and the out
     * slot.
     */
    public ISWbemObjectSet referencesTo(final BStr strObjectPath, final BStr strResultClass, final BStr strRole,
                                        final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                        final BStr strRequiredQualifier, final Int32 iFlags,
                                        final IDispatch objWbemNamedValueSet) throws ComException {
        // Empty result wrapper, filled through the ninth entry.
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // As in associatorsOf, the two VariantBool values and iFlags are passed through unwrapped.
        // Only strings and object references become Const or PTR_NULL.
        invokeStandardVirtualMethod(19,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        // Returned only after the call completes without an exception.
        return objWbemObjectSet;
    }

    /**
     * Array form of referencesTo. The named-value array is eighth, just before the out slot.
     */
    public ISWbemObjectSet referencesTo(final BStr strObjectPath, final BStr strResultClass, final BStr strRole,
                                        final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                        final BStr strRequiredQualifier, final Int32 iFlags,
                                        final IDispatch[] objWbemNamedValueSet) throws ComException {
        final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Converted ahead of the call, so a failing cast prevents the invocation.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(19,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet),
        });
        return objWbemObjectSet;
    }

    /**
     * Asynchronous referencesTo through slot 20. It sends ten inputs: sink, the seven query
     * arguments of the synchronous form, the named-value set, and the context.
     */
    public void referencesToAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strResultClass,
                                  final BStr strRole, final VariantBool bClassesOnly,
                                  final VariantBool bSchemaOnly, final BStr strRequiredQualifier,
                                  final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                  final IDispatch objWbemAsyncContext) throws ComException {
        // The sink is first and the context last. A null sink or context is sent as PTR_NULL
        // without any Java-side check.
        invokeStandardVirtualMethod(20,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of referencesToAsync. Only the first entry is converted.
     */
    public void referencesToAsync(final IDispatch[] objWbemSink, final BStr strObjectPath, final BStr strResultClass,
                                  final BStr strRole, final VariantBool bClassesOnly,
                                  final VariantBool bSchemaOnly, final BStr strRequiredQualifier,
                                  final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                  final IDispatch objWbemAsyncContext) throws ComException {
        // Never null once constructed, so it is always wrapped in Const.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(20,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of referencesToAsync. The array is ninth of ten.
     */
    public void referencesToAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strResultClass,
                                  final BStr strRole, final VariantBool bClassesOnly,
                                  final VariantBool bSchemaOnly, final BStr strRequiredQualifier,
                                  final Int32 iFlags, final IDispatch[] objWbemNamedValueSet,
                                  final IDispatch objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(20,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of referencesToAsync. The array is tenth and last.
     */
    public void referencesToAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strResultClass,
                                  final BStr strRole, final VariantBool bClassesOnly,
                                  final VariantBool bSchemaOnly, final BStr strRequiredQualifier,
                                  final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                  final IDispatch[] objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // Slot 20 is used by all four referencesToAsync overloads.
        invokeStandardVirtualMethod(20,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                                                (strRole == null) ? PTR_NULL : new Const(strRole),
                                                bClassesOnly,
                                                bSchemaOnly,
                                                (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Starts a notification query through slot 21. Unlike execQuery, the result is an event-source
     * wrapper, not an object set. It sends five entries: query, language, flags, named-value set,
     * out slot.
     */
    public ISWbemEventSource execNotificationQuery(final BStr strQuery, final BStr strQueryLanguage,
                                                   final Int32 iFlags, final IDispatch objWbemNamedValueSet)
            throws ComException {
        // An empty event-source wrapper. The native call fills it through the final Pointer, and
        // callers receive it only after the call returns.
        final ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
        // The layout matches execQuery entry for entry; only the slot number and the type of the
        // out object differ.
        invokeStandardVirtualMethod(21,
                (byte) 2, new Parameter[]{(strQuery == null) ? PTR_NULL : new Const(strQuery),                                       (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemEventSource == null) ? PTR_NULL : new Pointer(objWbemEventSource),
        });
        return objWbemEventSource;
    }

    /**
     * Array form of execNotificationQuery. The named-value array is fourth, before the out slot.
     */
    public ISWbemEventSource execNotificationQuery(final BStr strQuery, final BStr strQueryLanguage,
                                                   final Int32 iFlags, final IDispatch[] objWbemNamedValueSet)
            throws ComException {
        final ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
        // Created after the result wrapper. A failing cast drops that wrapper unused.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(21,
                (byte) 2, new Parameter[]{(strQuery == null) ? PTR_NULL : new Const(strQuery),                                       (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemEventSource == null) ? PTR_NULL : new Pointer(objWbemEventSource),
        });
        return objWbemEventSource;
    }

    /**
     * Asynchronous notification query through slot 22. It sends six inputs in the order sink,
     * query, language, flags, named-value set, context, and no out slot.
     */
    public void execNotificationQueryAsync(final IDispatch objWbemSink, final BStr strQuery,
                                           final BStr strQueryLanguage, final Int32 iFlags,
                                           final IDispatch objWbemNamedValueSet,
                                           final IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(22,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of execNotificationQueryAsync. The array is the first of six entries.
     */
    public void execNotificationQueryAsync(final IDispatch[] objWbemSink, final BStr strQuery,
                                           final BStr strQueryLanguage, final Int32 iFlags,
                                           final IDispatch objWbemNamedValueSet,
                                           final IDispatch objWbemAsyncContext) throws ComException {
        // The run-time cast to Parameter[] must succeed before the native call.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(22,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of execNotificationQueryAsync. The array is fifth of six.
     */
    public void execNotificationQueryAsync(final IDispatch objWbemSink, final BStr strQuery,
                                           final BStr strQueryLanguage, final Int32 iFlags,
                                           final IDispatch[] objWbemNamedValueSet,
                                           final IDispatch objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(22,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of execNotificationQueryAsync. The array is sixth and last.
     */
    public void execNotificationQueryAsync(final IDispatch objWbemSink, final BStr strQuery,
                                           final BStr strQueryLanguage, final Int32 iFlags,
                                           final IDispatch objWbemNamedValueSet,
                                           final IDispatch[] objWbemAsyncContext) throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // Slot 22 is shared by all four execNotificationQueryAsync overloads.
        invokeStandardVirtualMethod(22,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strQuery == null) ? PTR_NULL : new Const(strQuery),
                                                (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Calls a method on the object at a path through slot 23. It sends six entries: path, method
     * name, input-parameters object, flags, named-value set, and the out slot. The out slot
     * receives an object wrapper, not an object set.
     */
    public ISWbemObject execMethod(final BStr strObjectPath, final BStr strMethodName,
                                   final IDispatch objWbemInParameters, final Int32 iFlags,
                                   final IDispatch objWbemNamedValueSet) throws ComException {
        // Receives the output parameters as an object wrapper. It is filled through the sixth
        // entry.
        final ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        // The input-parameters object sits third, between the method name and the flags. A null
        // input object is sent as PTR_NULL.
        invokeStandardVirtualMethod(23,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter)objWbemInParameters),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters),
        });
        // Returned after a normal return from the call.
        return objWbemOutParameters;
    }

    /**
     * Overload where the input parameters arrive as an array. The array replaces the third entry,
     * and the named-value set stays a single object.
     */
    public ISWbemObject execMethod(final BStr strObjectPath, final BStr strMethodName,
                                   final IDispatch[] objWbemInParameters, final Int32 iFlags,
                                   final IDispatch objWbemNamedValueSet) throws ComException {
        final ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        // Converted before the call. A failing cast prevents the invocation and discards the empty
        // output wrapper.
        final ComplexArray objWbemInParametersArray = new ComplexArray((Parameter[])objWbemInParameters);
        invokeStandardVirtualMethod(23,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParametersArray == null) ? PTR_NULL : new Const(objWbemInParametersArray),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters),
        });
        return objWbemOutParameters;
    }

    /**
     * Overload where the named-value set is the array. It sits fifth, and the input parameters
     * stay a single object.
     */
    public ISWbemObject execMethod(final BStr strObjectPath, final BStr strMethodName,
                                   final IDispatch objWbemInParameters, final Int32 iFlags,
                                   final IDispatch[] objWbemNamedValueSet) throws ComException {
        final ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        // Created ahead of the call and never null, so the fifth entry is always a Const around
        // it.
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(23,
                (byte) 2, new Parameter[]{(strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter)objWbemInParameters),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters),
        });
        return objWbemOutParameters;
    }

    /**
     * Asynchronous method call through slot 24. It sends seven inputs: sink, path, method name,
     * input parameters, flags, named-value set, context.
     */
    public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName,
                                final IDispatch objWbemInParameters, final Int32 iFlags,
                                final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // Every object and string argument is null-checked separately. The array always has seven
        // entries, with PTR_NULL standing in for each absent one.
        invokeStandardVirtualMethod(24,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter)objWbemInParameters),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Sink-array form of execMethodAsync. The array is the first of seven entries.
     */
    public void execMethodAsync(final IDispatch[] objWbemSink, final BStr strObjectPath, final BStr strMethodName,
                                final IDispatch objWbemInParameters, final Int32 iFlags,
                                final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        // The run-time cast to Parameter[] must succeed before anything is sent.
        final ComplexArray objWbemSinkArray = new ComplexArray((Parameter[])objWbemSink);
        invokeStandardVirtualMethod(24,
                (byte) 2, new Parameter[]{(objWbemSinkArray == null) ? PTR_NULL : new Const(objWbemSinkArray),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter)objWbemInParameters),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Input-parameters-array form of execMethodAsync. The array is fourth of seven.
     */
    public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName,
                                final IDispatch[] objWbemInParameters, final Int32 iFlags,
                                final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemInParametersArray = new ComplexArray((Parameter[])objWbemInParameters);
        invokeStandardVirtualMethod(24,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),
                                                (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParametersArray == null) ? PTR_NULL : new Const(objWbemInParametersArray),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Named-value-array form of execMethodAsync. The array is sixth of seven.
     */
    public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName,
                                final IDispatch objWbemInParameters, final Int32 iFlags,
                                final IDispatch[] objWbemNamedValueSet, final IDispatch objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemNamedValueSetArray = new ComplexArray((Parameter[])objWbemNamedValueSet);
        invokeStandardVirtualMethod(24,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter)objWbemInParameters),
                                                iFlags,
                                                (objWbemNamedValueSetArray == null) ? PTR_NULL : new Const(objWbemNamedValueSetArray),
                                                (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter)objWbemAsyncContext),
        });
    }

    /**
     * Context-array form of execMethodAsync. The array is seventh and last.
     */
    public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName,
                                final IDispatch objWbemInParameters, final Int32 iFlags,
                                final IDispatch objWbemNamedValueSet, final IDispatch[] objWbemAsyncContext)
            throws ComException {
        final ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
        // Slot 24 is shared by all five execMethodAsync overloads. Each overload converts exactly
        // one argument to a ComplexArray.
        invokeStandardVirtualMethod(24,
                (byte) 2, new Parameter[]{(objWbemSink == null) ? PTR_NULL : new Const((Parameter)objWbemSink),                                       (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                                                (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                                                (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter)objWbemInParameters),
                                                iFlags,
                                                (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                                (objWbemAsyncContextArray == null) ? PTR_NULL : new Const(objWbemAsyncContextArray),
        });
    }

    /**
     * Reads the security object through slot 25. The argument array holds a single entry, the out
     * Pointer, because the native method takes no inputs.
     */
    public ISWbemSecurity getSecurity_() throws ComException {
        // An empty security wrapper. It is filled through the only array entry and returned after
        // the call completes.
        final ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
        invokeStandardVirtualMethod(25,
                (byte) 2, new Parameter[]{(objWbemSecurity == null) ? PTR_NULL : new Pointer(objWbemSecurity),
        });
        return objWbemSecurity;
    }

    /**
     * Returns the shared static IID instead of building a new one, so repeated calls return the
     * identical object.
     */
    public IID getIID() {
        return _iid;
    }

    /**
     * Produces a second Java wrapper over the same COM object through the protected copying
     * constructor. The clone is a distinct Java object, not a new COM instance.
     */
    @Override
    public Object clone() {
        // A failure while the copying constructor takes its reference propagates to the caller of
        // clone.
        return new ISWbemServicesImpl(this);
    }
}
