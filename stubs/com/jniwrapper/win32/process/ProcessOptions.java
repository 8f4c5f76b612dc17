/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.process;

/** Options for starting a Win32 process. */
public class ProcessOptions
{
	private boolean synchronize;
	private boolean noWindow;
	private boolean defaultErrorMode;

	public void setSynchronize(boolean synchronize)
	{
		this.synchronize = synchronize;
	}

	public void setNoWindow(boolean noWindow)
	{
		this.noWindow = noWindow;
	}

	public void setDefaultErrorMode(boolean defaultErrorMode)
	{
		this.defaultErrorMode = defaultErrorMode;
	}
}
