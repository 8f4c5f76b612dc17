/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.process;

import com.jniwrapper.FunctionExecutionException;

/** The running Win32 process. */
public class CurrentProcess extends Process
{
	public CurrentProcess()
	{
		throw new FunctionExecutionException("GetCurrentProcess is not available");
	}

	public long getProcessID()
	{
		throw new FunctionExecutionException("GetCurrentProcessId is not available");
	}

	public void setPriorityBoost(boolean boost)
	{
		throw new FunctionExecutionException("SetProcessPriorityBoost is not available");
	}

	public void setPriorityClass(Process.PriorityClass priorityClass)
	{
		throw new FunctionExecutionException("SetPriorityClass is not available");
	}
}
