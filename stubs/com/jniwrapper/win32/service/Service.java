/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.service;

import com.jniwrapper.FunctionExecutionException;
import com.jniwrapper.util.EnumItem;

/** An opened Windows service. */
public class Service
{
	public static class CurrentState extends EnumItem
	{
		public static final CurrentState STOPPED = new CurrentState(1);
		public static final CurrentState RUNNING = new CurrentState(4);

		private CurrentState(int value)
		{
			super(value);
		}
	}

	Service()
	{
	}

	public CurrentState getCurrentState()
	{
		throw new FunctionExecutionException("QueryServiceStatus is not available");
	}

	public void start()
	{
		throw new FunctionExecutionException("StartService is not available");
	}

	public void stop()
	{
		throw new FunctionExecutionException("ControlService is not available");
	}

	public void waitState(CurrentState state)
	{
		throw new FunctionExecutionException("QueryServiceStatus is not available");
	}

	public boolean close()
	{
		return true;
	}
}
