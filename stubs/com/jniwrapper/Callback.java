/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper;

/** A Java method native code may call back. */
public abstract class Callback extends Parameter
{
	public abstract void callback();
}
