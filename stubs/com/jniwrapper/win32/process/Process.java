/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.process;

import com.jniwrapper.FunctionExecutionException;
import com.jniwrapper.util.EnumItem;

/** A Win32 process (CreateProcess). */
public class Process
{
	public static class PriorityClass extends EnumItem
	{
		public static final PriorityClass IDLE_PRIORITY_CLASS = new PriorityClass(0x40);
		public static final PriorityClass NORMAL_PRIORITY_CLASS = new PriorityClass(0x20);

		private PriorityClass(int value)
		{
			super(value);
		}
	}

	protected Process()
	{
	}

	public Process(String applicationName, String commandLine, Object processAttributes, Object threadAttributes,
			boolean inheritHandles, ProcessOptions options, Object environment, String currentDirectory,
			StartupInfo startupInfo)
	{
		throw new FunctionExecutionException("CreateProcess is not available");
	}

	public void close()
	{
	}
}
