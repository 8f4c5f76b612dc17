/*
 * Declares the outgoing events a WMI sink raises while an Async call on ISWbemServices or
 * ISWbemServicesEx runs. It raises OnObjectReady for each result, OnProgress for progress,
 * OnObjectPut after a put and a single OnCompleted at the end. Each event hands back the async
 * context given to the call.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

public interface ISWbemSinkEvents extends IDispatch {
    String INTERFACE_IDENTIFIER = "{75718CA0-F029-11D1-A1AC-00C04FB6C223}";
    /**
     * Dispatch identifiers 1 to 4, one per event method and named after it.
     */
    int DISPID_OnObjectReady = 1;
    int DISPID_OnCompleted = 2;
    int DISPID_OnProgress = 3;
    int DISPID_OnObjectPut = 4;

    void OnObjectReady(ISWbemObject objWbemObject, ISWbemNamedValueSet objWbemAsyncContext);

    void OnObjectReady(ISWbemObject[] objWbemObject, ISWbemNamedValueSet objWbemAsyncContext);

    void OnObjectReady(ISWbemObject objWbemObject, ISWbemNamedValueSet[] objWbemAsyncContext);

    /**
     * hResult is the completion status as a WbemErrorEnum, and objWbemErrorObject may give
     * extended error detail when the call did not succeed.
     */
    void OnCompleted(WbemErrorEnum hResult, ISWbemObject objWbemErrorObject, ISWbemNamedValueSet objWbemAsyncContext);

    void OnCompleted(WbemErrorEnum hResult, ISWbemObject[] objWbemErrorObject, ISWbemNamedValueSet objWbemAsyncContext);

    void OnCompleted(WbemErrorEnum hResult, ISWbemObject objWbemErrorObject, ISWbemNamedValueSet[] objWbemAsyncContext);

    void OnProgress(Int32 iUpperBound, Int32 iCurrent, BStr strMessage, ISWbemNamedValueSet objWbemAsyncContext);

    void OnProgress(Int32 iUpperBound, Int32 iCurrent, BStr strMessage, ISWbemNamedValueSet[] objWbemAsyncContext);

    void OnObjectPut(ISWbemObjectPath pWbemObjectPath, ISWbemNamedValueSet objWbemAsyncContext);

    void OnObjectPut(ISWbemObjectPath[] pWbemObjectPath, ISWbemNamedValueSet objWbemAsyncContext);

    void OnObjectPut(ISWbemObjectPath pWbemObjectPath, ISWbemNamedValueSet[] objWbemAsyncContext);
}
