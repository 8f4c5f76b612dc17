/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com;

import com.jniwrapper.win32.com.types.IID;

/** A COM object reference. */
public interface IUnknown
{
	public IID getIID();

	public boolean isNull();

	public void release();
}
