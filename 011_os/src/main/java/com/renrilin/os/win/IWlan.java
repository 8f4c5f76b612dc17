package com.renrilin.os.win;

/**
 * The Wi-Fi state of the machine.
 */
public interface IWlan
{
	/**
	 * @return the SSID and the access point's MAC address of the current connection; empty when not
	 *         connected
	 */
	public String[] currentSSIDAndMAC();

	/**
	 * @return the SSIDs of the networks in reach
	 */
	public String[] networkSSIDs();
}
