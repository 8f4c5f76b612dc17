package com.renrilin.os;

import com.sun.jna.Callback;
import com.sun.jna.WString;

/**
 * Receives the log lines of the native helper library: level 0 error, 1 warn, 2 info, else debug.
 */
public interface LogCallbackHandler extends Callback
{
	public void invoke(int logLevel, WString message);
}
