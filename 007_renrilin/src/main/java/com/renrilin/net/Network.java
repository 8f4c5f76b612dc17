/*
 * Static network queries: whether a non-loopback interface has an address, a best-effort computer
 * name, the local host address, and raw output of OS-specific netstat-style and ifconfig-style
 * commands. Two nested interfaces hold the command arrays per OS, and netstat and ifconfig each
 * pick one with isOs checks in the order Mac, Linux, Windows, Solaris. The commands run through
 * SystemCommandRunner with stdout and stderr collected in builders. Failures are logged and an
 * empty string is returned rather than an exception.
 */
package com.renrilin.net;

import static com.renrilin.utils.LangUtils.hasValue;
import static com.renrilin.utils.SystemProperties.isOs;

import com.renrilin.exception.DebugException;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Network {
	private static final Logger log = Logger.getLogger(Network.class.getName());

	/**
	 * Prefix match, so every interface whose name begins with "lo" counts as loopback.
	 */
	private static final String LOOPBACK = "lo";
	private static final String DEFAULT_COMPUTER_NAME = "Computer";

	/**
	 * Fields of an interface are implicitly public static final; each array is an argument vector
	 * passed whole to SystemCommandRunner.
	 */
	private interface NetstatCommand {
		String[] Mac = new String[] { "lsof", "-PnTfqs", "-a",
			"-i",
			"-c", "Crash", "-c", "java",
		};
		String[] Linux = new String[] { "lsof", "-Pn", "-a", "-i",
			"-c", "Crash", "-c", "java",
		};
		String[] Windows = new String[] { "netstat", "-anop", "tcp" };
		String[] Solaris = new String[] { "netstat", "-P tcp", "-anp" };
	}

	private interface IfconfigCommand {
		String[] Mac = new String[] { "/sbin/ifconfig" };
		String[] Linux = new String[] { "/sbin/ifconfig" };
		String[] Windows = new String[] { "ipconfig", "/all" };
		String[] Solaris = new String[] { "/sbin/ifconfig" };
	}

	/**
	 * True as soon as any non-loopback interface lists at least one address; no traffic is sent,
	 * and a SocketException leaves the result false.
	 */
	public static boolean isConnected() {
		boolean connected = false;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.getName().startsWith(LOOPBACK)) {
					continue;
				}
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				if (addresses.hasMoreElements()) {
					connected = true;
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return connected;
	}

	public static String getComputerName() {
		String name = null;

		try {
			name = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}

		// On Windows, fall back to the COMPUTERNAME environment variable
		if (!hasValue(name) && isOs(Os.Windows)) {
			name = System.getenv("COMPUTERNAME");
		}

		// Fall back to the host address
		if (!hasValue(name)) {
			name = getComputerHostAddress();
		}

		// Last resort, so by here name always has a value and the Mac step cannot see null.
		if (!hasValue(name)) {
			name = DEFAULT_COMPUTER_NAME;
		}

		// Strip the ".local" suffix on Macintosh.
		if (SystemProperties.isOs(Os.Macintosh)) {
			int index = name.indexOf(".local");
			// index > 0 keeps a name that begins with ".local"; "box.local" becomes "box", and
			// "box.local.net" also becomes "box".
			if (index > 0) {
				name = name.substring(0, index);
			}
		}

		return name;
	}

	/**
	 * Returns the local host's address text, or null after logging a warning when the host cannot
	 * be resolved.
	 */
	public static String getComputerHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.warning("Unable to get computer's host address!");
		}
		return null;
	}

	/**
	 * Call netstat on the operating system specific netstat command from the system command line and return the
	 * resulting string.
	 */
	public static String netstat() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		// Starts empty, so on an OS none of the checks match nothing runs and "" is returned.
		String ss[] = new String[] {};
		try {
			if (isOs(Os.Macintosh)) {
				ss = NetstatCommand.Mac;
			} else if (isOs(Os.Linux)) {
				ss = NetstatCommand.Linux;
			} else if (isOs(Os.Windows)) {
				ss = NetstatCommand.Windows;
			} else if (isOs(Os.Solaris)) {
				ss = NetstatCommand.Solaris;
			}
			if (ss.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(ss).stdErr(errBuf).stdOut(outBuf);
				runner.start();
				if (errBuf.length() > 0) {
					log.info("netstat(): Error calling cmd=" + Arrays.asList(ss) + "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			DebugException d = new DebugException("Exception running netstat cmd=" + Arrays.asList(ss) + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), e);
		}
		return outBuf.toString();
	}

	/**
	 * Call the operating system specific ifconfig command from the system command line and return the
	 * resulting string.
	 */
	public static String ifconfig() {
		StringBuilder outBuf = new StringBuilder();
		StringBuilder errBuf = new StringBuilder();
		// Same selection and error handling as netstat, using the IfconfigCommand arrays.
		String ss[] = new String[] {};
		try {
			if (isOs(Os.Macintosh)) {
				ss = IfconfigCommand.Mac;
			} else if (isOs(Os.Linux)) {
				ss = IfconfigCommand.Linux;
			} else if (isOs(Os.Windows)) {
				ss = IfconfigCommand.Windows;
			} else if (isOs(Os.Solaris)) {
				ss = IfconfigCommand.Solaris;
			}
			if (ss.length > 0) {
				SystemCommandRunner runner = new SystemCommandRunner(ss).stdErr(errBuf).stdOut(outBuf);
				runner.start();
				if (errBuf.length() > 0) {
					log.info("netstat(): Error calling cmd=" + Arrays.asList(ss) + "; " + errBuf);
				}
			}
		} catch (Throwable e) {
			DebugException d = new DebugException("Exception running ifconfig cmd=" + Arrays.asList(ss) + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), e);
		}
		return outBuf.toString();
	}

	public static void main(String[] args) {
		// Manual check that prints connectivity and both command outputs to standard output.
		System.out.println("\nis connected=" + isConnected());
		String result = netstat();
		System.out.println("netstat\n" + result);
		result = ifconfig();
		System.out.println("ifconfig\n" + result);
	}
}
