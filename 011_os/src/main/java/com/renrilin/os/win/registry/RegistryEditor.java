/*
 * Runs reg.exe against one registry hive per instance. key builds the full key name, reg starts
 * the command and collects its exit code and output, and getValue and deleteKey interpret that
 * result. Only the two shared instances for HKLM and HKCU exist, because the constructor is
 * private. Failures come back as null or false, not as exceptions.
 */
package com.renrilin.os.win.registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and deletes keys of one Windows registry hive through reg.exe. Key paths may use '/' or
 * '\\'.
 */
public class RegistryEditor
{
	private static final Logger log = Logger.getLogger(RegistryEditor.class.getName());

	private static final RegistryEditor LOCAL_MACHINE = new RegistryEditor("HKLM");
	private static final RegistryEditor CURRENT_USER = new RegistryEditor("HKCU");

	private final String hive;

	private RegistryEditor(String hive)
	{
		this.hive = hive;
	}

	public static RegistryEditor getLocalMachine()
	{
		return LOCAL_MACHINE;
	}

	public static RegistryEditor getCurrentUser()
	{
		return CURRENT_USER;
	}

	private String key(String path)
	{
		// For example, "Software/Tool" becomes "HKLM\Software\Tool". Only '/' is rewritten.
		return hive + "\\" + path.replace('/', '\\');
	}

	/**
	 * @return the value's data as text, or null when the key or value doesn't exist
	 */
	public String getValue(String path, String name)
	{
		try
		{
			// reg exits non-zero when the key or the value is missing, and that case returns null.
			Result r = reg("query", key(path), "/v", name);
			if (r.exit != 0)
				return null;
			// a line of the value reads: "    <name>    <type>    <data>"
			for (String line : r.output.split("\\r?\\n"))
			{
				String trimmed = line.trim();
				// The prefix is matched without regard to case, and the word after it must then be
				// a REG_ type. Asking for "Foo" on the line "FooBar    REG_SZ    x" leaves "Bar"
				// as the first word, so that line is skipped.
				if (trimmed.regionMatches(true, 0, name, 0, name.length()))
				{
					// The split limit of 2 keeps the spaces inside the data, so "Dir    REG_SZ
					// C:\Program Files" yields "C:\Program Files". A value without data yields "".
					String[] parts = trimmed.substring(name.length()).trim().split("\\s+", 2);
					if (parts.length >= 1 && parts[0].startsWith("REG_"))
						return parts.length == 2 ? parts[1] : "";
				}
			}
			return null;
		}
		catch (IOException | InterruptedException e)
		{
			log.log(Level.WARNING, "Unable to read registry value " + key(path) + "\\" + name + ", " + e, e);
			return null;
		}
	}

	/**
	 * Deletes the key with its sub keys and values.
	 * 
	 * @return true when deleted
	 */
	public boolean deleteKey(String path)
	{
		try
		{
			// /f makes reg delete without asking for confirmation.
			return reg("delete", key(path), "/f").exit == 0;
		}
		catch (IOException | InterruptedException e)
		{
			log.log(Level.WARNING, "Unable to delete registry key " + key(path) + ", " + e, e);
			return false;
		}
	}

	private static class Result
	{
		int exit;
		String output;
	}

	private static Result reg(String... args) throws IOException, InterruptedException
	{
		String[] command = new String[args.length + 1];
		command[0] = "reg";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// stdin is closed so reg can't block waiting for input.
		p.getOutputStream().close();
		StringBuilder out = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset())))
		{
			String line;
			while ((line = in.readLine()) != null)
				out.append(line).append('\n');
		}
		// The wait starts only after the output has ended. A timeout destroys the process and
		// throws, and the callers turn that into null or false.
		if (!p.waitFor(1, TimeUnit.MINUTES))
		{
			p.destroy();
			throw new IOException("reg " + args[0] + " timed out");
		}
		Result r = new Result();
		r.exit = p.exitValue();
		r.output = out.toString();
		return r;
	}
}
