/*
 * Lets Java code raise WMI sink events on a COM dispatch object by naming each event as a string.
 * Each event method packs its arguments into an ordered Parameter array, putting PTR_NULL in place
 * of null single references, and passes it to Automation.invokeDispatch with a void result. Array
 * overloads first wrap the array argument in a ComplexArray, which then fills one argument slot.
 * All instances share one static IID returned by getIID, and clone wraps the current instance
 * through the protected constructor.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemSinkEvents;
import com.renrilin.os.win.wmi.WbemErrorEnum;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Event calls here are late-bound: the event name string passed to invokeDispatch selects the
 * member, so each string must exactly match the dispatch member name.
 */
public class ISWbemSinkEventsImpl extends IDispatchImpl implements ISWbemSinkEvents {
  /**
   * Pre-defined IID for all instances of this class.
   */
  public final static String INTERFACE_IDENTIFIER = "{75718CA0-F029-11D1-A1AC-00C04FB6C223}";

  /**
   * Shared IID instance for this interface.
   */
  private final static IID _iid = IID.create(ISWbemSinkEvents.INTERFACE_IDENTIFIER);


  /**
   * Creates an empty instance.
   */
  public ISWbemSinkEventsImpl() {
    super();
  }

  /**
   * Constructs interface wrapper for specified reference.
   *
   * @param reference the IUnknownImpl reference
   * @throws ComException
   */
  protected ISWbemSinkEventsImpl(IUnknownImpl reference) throws ComException {
    super(reference);
  }

  /**
   * Constructs interface wrapper for specified reference.
   *
   * @param reference the IUnknown reference.
   * @throws ComException
   */
  public ISWbemSinkEventsImpl(IUnknown reference) throws ComException {
    super(reference);
  }

  /**
   * Constructor for creating wrapper for existing interface.
   *
   * @param clsid the CLSID of class to instantiate
   * @param contex required execution context
   * @throws com.jniwrapper.win32.com.ComException
   */
  public ISWbemSinkEventsImpl(CLSID clsid, ClsCtx contex) throws ComException {
    super(clsid, contex);
  }

  /**
   * Constructor for creating wrapper for existing interface. Performs object aggregation.
   *
   * @param clsid the CLSID of class to instantiate
   * @param pUnkOuter the outer <code>IUnknownImpl</code> object
   * @param contex required execution context
   * @throws com.jniwrapper.win32.com.ComException
   */
  public ISWbemSinkEventsImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx contex) throws ComException {
    super(clsid, pUnkOuter, contex);
  }


///////////////////////////////////////////////////////////////////////////
// Dispinterface functions implementation 
///////////////////////////////////////////////////////////////////////////

  public void OnObjectReady(ISWbemObject objWbemObject, ISWbemNamedValueSet objWbemAsyncContext) {
    // Slot order is the dispatch argument order, object first and context second; the PTR_NULL
    // fallback keeps every slot filled with a Parameter even when the caller passes null.
    Parameter[] params = new Parameter[]{
            objWbemObject == null ? PTR_NULL : (Parameter)objWbemObject,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    // Passing void.class as the result type means no return value is read back from the dispatch
    // call.
    Automation.invokeDispatch(this, "OnObjectReady", params, void.class);
  }

  public void OnObjectReady(ISWbemObject[] objWbemObject, ISWbemNamedValueSet objWbemAsyncContext) {
    // Casting the array to Parameter[] checks its runtime array type, so an array whose component
    // type does not implement Parameter throws ClassCastException here before any dispatch
    // happens.
    ComplexArray objWbemObjectArray = new ComplexArray((Parameter[])objWbemObject);
    Parameter[] params = new Parameter[]{
            objWbemObjectArray == null ? PTR_NULL : objWbemObjectArray,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    // The same event name is used for the single-object and array forms, so the dispatch target
    // tells the overloads apart only by the argument it receives.
    Automation.invokeDispatch(this, "OnObjectReady", params, void.class);
  }

  public void OnObjectReady(ISWbemObject objWbemObject, ISWbemNamedValueSet[] objWbemAsyncContext) {
    // Here only the context argument is wrapped as an array; the object keeps its single-reference
    // handling with the PTR_NULL fallback.
    ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
    Parameter[] params = new Parameter[]{
            objWbemObject == null ? PTR_NULL : (Parameter)objWbemObject,
            objWbemAsyncContextArray == null ? PTR_NULL : objWbemAsyncContextArray
    };
    Automation.invokeDispatch(this, "OnObjectReady", params, void.class);
  }

  public void OnCompleted(WbemErrorEnum iHResult, ISWbemObject objWbemErrorObject, ISWbemNamedValueSet objWbemAsyncContext) {
    // The status code comes first and goes in as is, without the PTR_NULL substitution given to
    // the error object and context.
    Parameter[] params = new Parameter[]{
            iHResult,
            objWbemErrorObject == null ? PTR_NULL : (Parameter)objWbemErrorObject,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    Automation.invokeDispatch(this, "OnCompleted", params, void.class);
  }

  public void OnCompleted(WbemErrorEnum iHResult, ISWbemObject[] objWbemErrorObject, ISWbemNamedValueSet objWbemAsyncContext) {
    // Only the middle error-object argument becomes a ComplexArray; the status code and context
    // keep their single-value handling, so the three slots keep their order.
    ComplexArray objWbemErrorObjectArray = new ComplexArray((Parameter[])objWbemErrorObject);
    Parameter[] params = new Parameter[]{
            iHResult,
            objWbemErrorObjectArray == null ? PTR_NULL : objWbemErrorObjectArray,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    Automation.invokeDispatch(this, "OnCompleted", params, void.class);
  }

  public void OnCompleted(WbemErrorEnum iHResult, ISWbemObject objWbemErrorObject, ISWbemNamedValueSet[] objWbemAsyncContext) {
    // The context array is cast to Parameter[] and wrapped, taking the third slot after the status
    // code and error object.
    ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
    Parameter[] params = new Parameter[]{
            iHResult,
            objWbemErrorObject == null ? PTR_NULL : (Parameter)objWbemErrorObject,
            objWbemAsyncContextArray == null ? PTR_NULL : objWbemAsyncContextArray
    };
    Automation.invokeDispatch(this, "OnCompleted", params, void.class);
  }

  public void OnProgress(Int32 iUpperBound, Int32 iCurrent, BStr strMessage, ISWbemNamedValueSet objWbemAsyncContext) {
    // Four positional arguments: the two Int32 counters go in unchanged, while the message and the
    // context fall back to PTR_NULL when null.
    Parameter[] params = new Parameter[]{
            iUpperBound,
            iCurrent,
            strMessage == null ? PTR_NULL : strMessage,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    Automation.invokeDispatch(this, "OnProgress", params, void.class);
  }

  public void OnProgress(Int32 iUpperBound, Int32 iCurrent, BStr strMessage, ISWbemNamedValueSet[] objWbemAsyncContext) {
    // Identical to the single-context form except that the fourth slot carries the wrapped context
    // array.
    ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
    Parameter[] params = new Parameter[]{
            iUpperBound,
            iCurrent,
            strMessage == null ? PTR_NULL : strMessage,
            objWbemAsyncContextArray == null ? PTR_NULL : objWbemAsyncContextArray
    };
    Automation.invokeDispatch(this, "OnProgress", params, void.class);
  }

  public void OnObjectPut(ISWbemObjectPath objWbemObjectPath, ISWbemNamedValueSet objWbemAsyncContext) {
    // Same two-slot shape as OnObjectReady, but the first slot carries an object path rather than
    // an object.
    Parameter[] params = new Parameter[]{
            objWbemObjectPath == null ? PTR_NULL : (Parameter)objWbemObjectPath,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    Automation.invokeDispatch(this, "OnObjectPut", params, void.class);
  }

  public void OnObjectPut(ISWbemObjectPath[] objWbemObjectPath, ISWbemNamedValueSet objWbemAsyncContext) {
    // The path array's runtime type must be an array of a Parameter type for this cast to succeed.
    ComplexArray objWbemObjectPathArray = new ComplexArray((Parameter[])objWbemObjectPath);
    Parameter[] params = new Parameter[]{
            objWbemObjectPathArray == null ? PTR_NULL : objWbemObjectPathArray,
            objWbemAsyncContext == null ? PTR_NULL : (Parameter)objWbemAsyncContext
    };
    Automation.invokeDispatch(this, "OnObjectPut", params, void.class);
  }

  public void OnObjectPut(ISWbemObjectPath objWbemObjectPath, ISWbemNamedValueSet[] objWbemAsyncContext) {
    // Wraps only the context array; the path stays a single reference with the PTR_NULL fallback.
    ComplexArray objWbemAsyncContextArray = new ComplexArray((Parameter[])objWbemAsyncContext);
    Parameter[] params = new Parameter[]{
            objWbemObjectPath == null ? PTR_NULL : (Parameter)objWbemObjectPath,
            objWbemAsyncContextArray == null ? PTR_NULL : objWbemAsyncContextArray
    };
    Automation.invokeDispatch(this, "OnObjectPut", params, void.class);
  }

  /**
   * Returns the IID of this <code>ISWbemSinkEvents</code> interface.
   *
   * @return the IID of this interface.
   * @see com.jniwrapper.win32.com.impl.IUnknownImpl#getIID
   */
  public IID getIID() {
    // Every instance returns the same IID, built once when the class loads from
    // ISWbemSinkEvents.INTERFACE_IDENTIFIER.
    return _iid;
  }

  /**
   * Creates and returns a copy of this wrapper.
   *
   * @return the <code>ISWbemSinkEventsImpl</code> object.
   */
  public Object clone() {
    // Builds the copy through the protected constructor that takes an IUnknownImpl, passing this
    // wrapper as the reference.
    ISWbemSinkEventsImpl t = new ISWbemSinkEventsImpl(this);

    return t;
  }
}
