/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.Parameter;
import com.jniwrapper.win32.com.ComException;

/** Late-bound calls on automation objects (IDispatch::Invoke). */
public class Automation
{
	public static Object invokeDispatch(IDispatch target, String memberName, Parameter[] parameters, Class<?> returnType)
	{
		throw new ComException("IDispatch::Invoke(" + memberName + ") is not available");
	}
}
