/*
 * Finds a hardware address by running an OS-specific command and scanning its text output for a
 * marker word. Windows and Linux are handled; on any other OS, or on failure, getMacAddress
 * returns "NA", never null.
 */
package com.renrilin.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MacAddress {
	private static final Logger log = Logger.getLogger(MacAddress.class.getName());

	public static String getMacAddress() {
		String mac = null;

		try {
			String osName = System.getProperty("os.name");
			log.finer("os.name=" + osName);

			if (osName != null) {
				osName = osName.toLowerCase();

				// The name is lowercased first, so "Windows 10" matches "window".
				if (osName.indexOf("window") > -1) {
					mac = getWindowsMacAddress();
				} else if (osName.indexOf("linux") > -1) {
					mac = getLinuxMacAddress();
				}
			}
		} catch (Exception e) {
			log.log(Level.INFO, "Exception", e);
		}

		if (mac == null) {
			mac = "NA";
		}

		log.finer("mac=" + mac);

		return mac;
	}

	private static String getWindowsMacAddress() throws Exception {
		String mac = null;

		Process p = Runtime.getRuntime().exec("ipconfig /all");
		BufferedReader in = new BufferedReader(new InputStreamReader(
			p.getInputStream()));
		try {
		String line;
		while ((line = in.readLine()) != null) {
			line = line.toLowerCase();

			// Takes the first line containing "physical" and keeps the trimmed text after its
			// first colon, in lower case.
			if (line.indexOf("physical") > -1) {
				mac = line.substring(line.indexOf(":") + 1).trim();
				break;
			}
		}
		} finally {
			// Runs even after the early break, so the child process is ended whenever reading
			// stops.
			p.destroy();
			in.close();
		}

		return mac;
	}

	private static String getLinuxMacAddress() throws Exception {
		String mac = null;

		Process p = Runtime.getRuntime().exec("/sbin/ifconfig eth0");
		BufferedReader in = new BufferedReader(new InputStreamReader(
			p.getInputStream()));
		try {
		String line;
		while ((line = in.readLine()) != null) {
			line = line.toLowerCase();

			int hwInd = -1;

			if ((hwInd = line.indexOf("hwaddr")) > -1) {
				// Skips the six letters of "hwaddr", so "... hwaddr xx:yy" yields "xx:yy".
				mac = line.substring(hwInd + 6).trim();
				break;
			}
		}
		} finally {
			p.destroy();
			in.close();
		}

		return mac;
	}

	public static void main(String[] args) {
		System.out.println("MAC=" + getMacAddress());
	}
}
