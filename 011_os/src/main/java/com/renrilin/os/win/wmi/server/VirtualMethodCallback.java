package com.renrilin.os.win.wmi.server;

import com.jniwrapper.Callback;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.HResult;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One slot of a vtable served from Java: a native call of the slot calls the server's method of
 * the same name with the arguments before the result slot. The HRESULT is S_OK when the method
 * returns and E_FAIL when it throws or doesn't exist.
 */
public class VirtualMethodCallback extends Callback
{
	private static final Logger log = Logger.getLogger(VirtualMethodCallback.class.getName());

	private static final long S_OK = 0L;
	private static final long E_FAIL = 0x80004005L;

	private final Object server;
	private final String methodName;
	private final HResult result;
	private final Parameter[] parameters;
	private final int returnIndex;

	/**
	 * @param returnIndex index in parameters of the out pointer receiving the result; the
	 *        parameters before it are the arguments
	 */
	public VirtualMethodCallback(Object server, String methodName, HResult result, Parameter[] parameters,
			int returnIndex)
	{
		this.server = server;
		this.methodName = methodName;
		this.result = result;
		this.parameters = parameters;
		this.returnIndex = returnIndex;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void callback()
	{
		Object[] args = Arrays.copyOf(parameters, returnIndex, Object[].class);
		try
		{
			for (Method m : server.getClass().getMethods())
			{
				if (m.getName().equals(methodName) && m.getParameterCount() == args.length)
				{
					m.invoke(server, args);
					result.setValue(S_OK);
					return;
				}
			}
			log.warning("No server method " + methodName + " with " + args.length + " arguments on " + server);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Exception in server method " + methodName + ", " + e, e);
		}
		result.setValue(E_FAIL);
	}
}
