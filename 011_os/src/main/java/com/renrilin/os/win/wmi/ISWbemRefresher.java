/*
 * Declares the JNIWrapper COM binding for the WMI scripting refresher. The refresher holds objects
 * and class enumerations that are registered through add or addEnum against an ISWbemServicesEx
 * connection, and each refresh call updates them all together. Items are read back through item,
 * getCount or the get_NewEnum enumerator, and every call reports failure as ComException.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemRefresher extends IDispatch {
    String INTERFACE_IDENTIFIER = "{14D8250E-D9C2-11D3-B38F-00105A1F473A}";

    IUnknown get_NewEnum() throws ComException;

    ISWbemRefreshableItem item(Int32 index) throws ComException;

    Int32 getCount() throws ComException;

    /**
     * Each add and addEnum overload differs from its sibling only in which single parameter is
     * typed as an array.
     */
    ISWbemRefreshableItem add(ISWbemServicesEx server, BStr strObjectPath, Int32 lFlags, IDispatch objWbemNamedValueSet)
            throws ComException;

    ISWbemRefreshableItem add(ISWbemServicesEx[] server, BStr strObjectPath, Int32 lFlags, IDispatch objWbemNamedValueSet)
            throws ComException;

    ISWbemRefreshableItem add(ISWbemServicesEx server, BStr strObjectPath, Int32 lFlags, IDispatch[] objWbemNamedValueSet)
            throws ComException;

    ISWbemRefreshableItem addEnum(ISWbemServicesEx server, BStr strClassName, Int32 lFlags, IDispatch objWbemNamedValueSet)
            throws ComException;

    ISWbemRefreshableItem addEnum(ISWbemServicesEx[] server, BStr strClassName, Int32 lFlags, IDispatch objWbemNamedValueSet)
            throws ComException;

    ISWbemRefreshableItem addEnum(ISWbemServicesEx server, BStr strClassName, Int32 lFlags, IDispatch[] objWbemNamedValueSet)
            throws ComException;

    void remove(Int32 iIndex, Int32 lFlags) throws ComException;

    void refresh(Int32 lFlags) throws ComException;

    VariantBool getAutoReconnect() throws ComException;

    /**
     * When true, refresh tries to reconnect to a remote server whose connection was broken instead
     * of failing.
     */
    void setAutoReconnect(VariantBool autoReconnect) throws ComException;

    void deleteAll() throws ComException;
}
