/*
 * Declares the JNIWrapper COM binding for a WMI namespace connection in the scripting API. Through
 * it callers read, delete and enumerate objects and classes, run WQL queries, follow associations,
 * subscribe to events and invoke provider methods. Most operations come in two forms: a
 * synchronous one that returns an ISWbemObject, ISWbemObjectSet or ISWbemEventSource, and an Async
 * one that returns void and reports results, progress and completion to the sink passed first.
 * Within a group, overloads differ only in which one parameter is typed as an array; iFlags
 * carries WMI flag bits as a 32-bit value, and every method reports failure as ComException.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemServices extends IDispatch {
    /**
     * COM interface identifier in registry GUID form for the native interface; ISWbemServicesEx
     * declares its own value, so the two types name different native interfaces.
     */
    String INTERFACE_IDENTIFIER = "{76A6415C-CB41-11D1-8B02-00600806D9B6}";

    /**
     * Fetches one class or instance by its object path, which is either a class name or a keyed
     * instance path; the named value set carries optional provider context.
     */
    ISWbemObject get(BStr strObjectPath, Int32 iFlags, IDispatch varObjWbemNamedValueSet) throws ComException;

    ISWbemObject get(BStr strObjectPath, Int32 iFlags, IDispatch[] varObjWbemNamedValueSet) throws ComException;

    /**
     * Async counterpart of get: the object arrives through the sink's OnObjectReady event and
     * OnCompleted follows. objWbemAsyncContext is handed back in each event, so one sink can tell
     * concurrent calls apart.
     */
    void getAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch varObjWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    /**
     * Each Async group lists the plain form first, then one overload per IDispatch parameter that
     * is instead typed as an array, in parameter order.
     */
    void getAsync(IDispatch[] objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch varObjWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void getAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch[] varObjWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void getAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch varObjWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Deletes the class or instance named by the path; nothing is returned, so failure shows only
     * as ComException.
     */
    void delete(BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    void delete(BStr strObjectPath, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Async delete reports only through OnCompleted, since no object results; its hResult gives
     * success or the error.
     */
    void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void deleteAsync(IDispatch[] objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch[] objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Returns every instance of the named class as an ISWbemObjectSet to iterate; by default this
     * includes instances of its subclasses.
     */
    ISWbemObjectSet instancesOf(BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet instancesOf(BStr strClass, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Each instance is delivered as its own OnObjectReady event rather than as one set, followed
     * by a single OnCompleted.
     */
    void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void instancesOfAsync(IDispatch[] objWbemSink, BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Int32 iFlags, IDispatch[] objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Returns the class definitions derived from strSuperclass; the iFlags bits decide whether
     * only direct children or the whole subtree are listed.
     */
    ISWbemObjectSet subclassesOf(BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet subclassesOf(BStr strSuperclass, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Delivers each subclass definition through OnObjectReady, then OnCompleted.
     */
    void subclassesOfAsync(IDispatch objWbemSink, BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void subclassesOfAsync(IDispatch[] objWbemSink, BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void subclassesOfAsync(IDispatch objWbemSink, BStr strSuperclass, Int32 iFlags, IDispatch[] objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void subclassesOfAsync(IDispatch objWbemSink, BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Runs a query given as text in strQueryLanguage, which WMI accepts as WQL. For example,
     * strQuery "SELECT Name FROM Win32_Process" with language "WQL" yields one object per running
     * process in the returned set.
     */
    ISWbemObjectSet execQuery(BStr strQuery, BStr strQueryLanguage, Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException;

    ISWbemObjectSet execQuery(BStr strQuery, BStr strQueryLanguage, Int32 iFlags, IDispatch[] objWbemNamedValueSet)
            throws ComException;

    /**
     * Async query: rows arrive one OnObjectReady at a time, and OnProgress may report iCurrent
     * against iUpperBound where the provider supports it.
     */
    void execQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execQueryAsync(IDispatch[] objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Finds objects linked to strObjectPath through association classes. strAssocClass,
     * strResultClass, strResultRole and strRole narrow the links and endpoints, and the two
     * qualifier strings require a named qualifier on the result or on the association.
     * bClassesOnly returns class definitions instead of instances, and bSchemaOnly restricts a
     * class source to schema associations.
     */
    ISWbemObjectSet associatorsOf(BStr strObjectPath, BStr strAssocClass, BStr strResultClass, BStr strResultRole,
            BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier,
            BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet associatorsOf(BStr strObjectPath, BStr strAssocClass, BStr strResultClass, BStr strResultRole,
            BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier,
            BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Async associators: each related object comes through OnObjectReady, filtered the same way as
     * in the synchronous form.
     */
    void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strAssocClass, BStr strResultClass,
            BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
            BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void associatorsOfAsync(IDispatch[] objWbemSink, BStr strObjectPath, BStr strAssocClass, BStr strResultClass,
            BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
            BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strAssocClass, BStr strResultClass,
            BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
            BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch[] objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strAssocClass, BStr strResultClass,
            BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
            BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Returns the association objects that refer to strObjectPath, rather than the objects at
     * their other end as associatorsOf does; strRole names the reference property that must point
     * at the source.
     */
    ISWbemObjectSet referencesTo(BStr strObjectPath, BStr strResultClass, BStr strRole, VariantBool bClassesOnly,
            VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
            IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObjectSet referencesTo(BStr strObjectPath, BStr strResultClass, BStr strRole, VariantBool bClassesOnly,
            VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
            IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Delivers each referencing association through OnObjectReady, then OnCompleted.
     */
    void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strResultClass, BStr strRole,
            VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
            IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void referencesToAsync(IDispatch[] objWbemSink, BStr strObjectPath, BStr strResultClass, BStr strRole,
            VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
            IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strResultClass, BStr strRole,
            VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
            IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strResultClass, BStr strRole,
            VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
            IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Registers an event query, such as one selecting __InstanceCreationEvent; the returned
     * ISWbemEventSource yields each matching event as it occurs rather than a finished set.
     */
    ISWbemEventSource execNotificationQuery(BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemEventSource execNotificationQuery(BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Async subscription: each event reaches the sink as OnObjectReady while the subscription
     * lasts, so OnCompleted comes only when it is cancelled or fails.
     */
    void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void execNotificationQueryAsync(IDispatch[] objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch[] objWbemNamedValueSet,
            IDispatch objWbemAsyncContext) throws ComException;

    void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Invokes a provider method by name on the object or class at strObjectPath.
     * objWbemInParameters is an instance of the method's input parameter class, and the returned
     * ISWbemObject holds the out parameters and ReturnValue.
     */
    ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags,
            IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName, IDispatch[] objWbemInParameters, Int32 iFlags,
            IDispatch objWbemNamedValueSet) throws ComException;

    ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags,
            IDispatch[] objWbemNamedValueSet) throws ComException;

    /**
     * Async method call: the out-parameters object arrives through OnObjectReady before
     * OnCompleted.
     */
    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters,
            Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execMethodAsync(IDispatch[] objWbemSink, BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters,
            Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, IDispatch[] objWbemInParameters,
            Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters,
            Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, IDispatch objWbemInParameters,
            Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

    /**
     * Returns the security settings object that controls impersonation, authentication level and
     * privileges for calls made through this connection.
     */
    ISWbemSecurity getSecurity_() throws ComException;
}
