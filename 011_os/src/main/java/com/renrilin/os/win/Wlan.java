/*
 * Reports the Wi-Fi state by running "netsh wlan show interfaces" or "netsh wlan show networks"
 * and matching the text output line by line against the two patterns. Both public methods get
 * their lines from netsh. That helper returns whatever it managed to read, so a failed, timed-out
 * or interrupted command gives an empty list and therefore an empty result instead of an
 * exception.
 */
package com.renrilin.os.win;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Windows Wi-Fi state read from the WLAN service through "netsh wlan".
 */
public class Wlan implements IWlan
{
	private static final Logger log = Logger.getLogger(Wlan.class.getName());

	/**
	 * Matches a label, an optional index and a colon, as in "SSID : home" or "SSID 2 : home". The
	 * label must come right after the leading blanks, so a "BSSID" line never matches here.
	 */
	private static final Pattern SSID = Pattern.compile("^\\s*SSID(?:\\s+\\d+)?\\s*:\\s*(.*)$");
	/**
	 * The BSSID value is a single run of non-blank characters.
	 */
	private static final Pattern BSSID = Pattern.compile("^\\s*BSSID(?:\\s+\\d+)?\\s*:\\s*(\\S+)\\s*$");

	public String[] currentSSIDAndMAC()
	{
		List<String> lines = netsh("show", "interfaces");
		String ssid = null;
		String mac = null;
		for (String line : lines)
		{
			Matcher m;
			// Only the first SSID line and the first BSSID line count, and the null checks stop
			// later lines from overwriting them.
			if (ssid == null && (m = SSID.matcher(line)).matches())
				ssid = m.group(1).trim();
			else if (mac == null && (m = BSSID.matcher(line)).matches())
				mac = m.group(1).trim();
		}
		// A connection needs both values. Without a BSSID line, as when not connected, the result
		// is an empty array.
		if (ssid == null || mac == null)
			return new String[0];
		return new String[] { ssid, mac };
	}

	public String[] networkSSIDs()
	{
		// Keeps the order netsh lists the networks in, drops repeated SSIDs, and skips entries
		// whose name is blank.
		Set<String> ssids = new LinkedHashSet<String>();
		for (String line : netsh("show", "networks"))
		{
			Matcher m = SSID.matcher(line);
			if (m.matches() && m.group(1).trim().length() > 0)
				ssids.add(m.group(1).trim());
		}
		return ssids.toArray(new String[ssids.size()]);
	}

	private static List<String> netsh(String... args)
	{
		List<String> lines = new ArrayList<String>();
		List<String> command = new ArrayList<String>();
		command.add("netsh");
		command.add("wlan");
		for (String a : args)
			command.add(a);
		try
		{
			// Merging stderr into stdout lets one reader drain everything. Closing stdin keeps
			// netsh from waiting for input.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			p.getOutputStream().close();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset())))
			{
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			}
			// The wait starts only after the output has ended. A process still running after 30
			// seconds is destroyed, but the lines already read are still returned.
			if (!p.waitFor(30, TimeUnit.SECONDS))
				p.destroy();
		}
		catch (IOException e)
		{
			log.fine("netsh wlan failed, " + e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag for the caller and returns the lines read so far.
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}
