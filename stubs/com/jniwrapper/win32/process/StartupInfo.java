/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.process;

import com.jniwrapper.Structure;

/** Win32 STARTUPINFO. */
public class StartupInfo extends Structure
{
}
