/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.service;

import com.jniwrapper.FunctionExecutionException;

/** The Windows service control manager. */
public class ServiceManager
{
	public Service open(String serviceName)
	{
		throw new FunctionExecutionException("OpenService is not available");
	}
}
