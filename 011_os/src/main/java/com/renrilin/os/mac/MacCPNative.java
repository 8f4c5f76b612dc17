package com.renrilin.os.mac;

import com.sun.jna.Library;

/**
 * JNA binding of the Mac native helper library (power and Wi-Fi state). Method names must match the
 * exported function names.
 */
public interface MacCPNative extends Library
{
	public boolean isRunningOnBattery();

	public int batteryCharge();

	public String[] currentSSIDAndMAC();

	public String[] networkSSIDs();
}
