/*
 * Extends the WMI connection binding with writing. put stores a new or changed class or instance
 * and returns the object path WMI assigned, and putAsync does the same while reporting to an
 * ISWbemSink. As in the base type, overloads differ only in which one parameter is typed as an
 * array.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemServicesEx extends ISWbemServices {
    String INTERFACE_IDENTIFIER = "{D2F68443-85DC-427E-91D8-366554CC754C}";

    ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch varObjWbemNamedValueSet) throws ComException;

    ISWbemObjectPath put(ISWbemObjectEx[] objWbemObject, Int32 iFlags, IDispatch varObjWbemNamedValueSet) throws ComException;

    ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch[] varObjWbemNamedValueSet) throws ComException;

    /**
     * Unlike the base type's Async methods, the sink here is typed ISWbemSink; on success its
     * OnObjectPut event carries the stored object's path.
     */
    void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags,
            IDispatch varObjWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void putAsync(ISWbemSink[] objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags,
            IDispatch varObjWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx[] objWbemObject, Int32 iFlags, IDispatch varObjWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch[] varObjWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch varObjWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;
}
