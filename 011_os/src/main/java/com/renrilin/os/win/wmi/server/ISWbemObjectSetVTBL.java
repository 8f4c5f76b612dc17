/*
 * Builds a server-side virtual method table for a WMI object set, extending the IDispatch table
 * with five callbacks that route native calls to Java methods by name.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;

public class ISWbemObjectSetVTBL extends IDispatchVTBL {

	public ISWbemObjectSetVTBL(CoClassMetaInfo coClassMetaInfo) {
		super(coClassMetaInfo);
		
		// Each callback gives a Java method name, an HResult return and template parameters; the
		// trailing number equals the position of that entry's Pointer parameter in its list (0, 2,
		// 0, 0, 1).
		addMembers(new VirtualMethodCallback[]{
			new VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[] {
			new Pointer(new IUnknownImpl()) }, 0),
			
			new VirtualMethodCallback(this, "item", new HResult(), new Parameter[] {
			new BStr(),
			new Int32(),
			new Pointer(new ISWbemObjectImpl()) }, 2),

			new VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[] {
			new Pointer(new Int32()) }, 0),
			
			new VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[] {
			new Pointer(new ISWbemSecurityImpl()) }, 0),
			
			new VirtualMethodCallback(this, "itemIndex", new HResult(), new Parameter[] {
			new Int32(),
			new Pointer(new ISWbemObjectImpl()) }, 1)
		});
	}
}
