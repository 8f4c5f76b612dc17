/*
 * Builds a shadow set entirely with the wmic command. open takes one shadow per drive letter with
 * "shadowcopy call create", keeps its ShadowID by drive and reports the new ids to the
 * VolumeShadowService. It then asks each shadow for its DeviceObject and keeps that by drive. The
 * path methods replace the "X:\" of a path with that device. timestamp is non-zero only once every
 * device is known, which is what isOpen checks. close and a failed open delete the created shadows
 * and report the deleted ids to the service.
 */
package com.renrilin.os.win.vss;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shadow set built on the WMI class Win32_ShadowCopy (Windows Vista and later), used through the
 * wmic command: Create per volume, then the DeviceObject of each new shadow; Delete on close.
 */
public class VssWmiSet implements IVolumeShadowSet
{
	private static final Logger log = Logger.getLogger(VssWmiSet.class.getName());

	/**
	 * The quoted, braced id that the create call prints.
	 */
	private static final Pattern SHADOW_ID = Pattern.compile("ShadowID\\s*=\\s*\"(\\{[0-9A-Fa-f-]+\\})\"");
	/**
	 * A shadow counts as created only when this value is 0 and a ShadowID is present as well.
	 */
	private static final Pattern RETURN_VALUE = Pattern.compile("ReturnValue\\s*=\\s*(\\d+)");
	/**
	 * wmic /value prints "Name=Value" lines, and the device is the text after '='.
	 */
	private static final Pattern DEVICE_OBJECT = Pattern.compile("DeviceObject=(\\S+)");
	/**
	 * Applies to each wmic call on its own, so opening several volumes can take several times this
	 * long.
	 */
	private static final long COMMAND_TIMEOUT_MINUTES = 10;

	private final VolumeShadowService service;
	/** Drive letter to shadow id. */
	private final Map<Character, String> originalVolumes = new HashMap<Character, String>();
	/** Drive letter to shadow device. */
	private final Map<Character, String> snapshotVolumes = new HashMap<Character, String>();
	private long timestamp;

	protected VssWmiSet(VolumeShadowService service)
	{
		this.service = service;
	}

	public boolean isAvailable()
	{
		try
		{
			// Listing the shadows is a probe. Any exception, including a non-zero exit or a
			// timeout, counts as unavailable.
			run("wmic", "shadowcopy", "get", "ID", "/value");
			log.info("VSS available using WMI.");
			return true;
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "VSS NOT available using WMI. " + e);
			return false;
		}
	}

	public boolean open(String... volumes)
	{
		return open(Arrays.asList(volumes));
	}

	public boolean open(Collection<String> volumes)
	{
		log.info("Opening VSS using WMI, volumes=" + volumes);
		// Shadows from an earlier open are deleted first, so a second open replaces the set.
		close();
		try
		{
			for (String v : volumes)
			{
				// Only the first character is used, so "c", "C:" and "C:\data" all shadow "C:\".
				// Empty entries and entries not starting with a letter are skipped.
				if (!LangUtils.hasValue(v) || !Character.isLetter(v.charAt(0)))
					continue;
				char drive = Character.toUpperCase(v.charAt(0));
				String output = run("wmic", "shadowcopy", "call", "create", "Volume=" + drive + ":\\");
				Matcher rv = RETURN_VALUE.matcher(output);
				Matcher id = SHADOW_ID.matcher(output);
				// find is used because the wanted line sits among other lines of output.
				if (rv.find() && "0".equals(rv.group(1)) && id.find())
				{
					originalVolumes.put(drive, id.group(1));
				}
				else
				{
					// A volume that fails is logged and skipped, and the remaining volumes are
					// still tried.
					log.warning("  Volume " + drive + " not shadowed. " + output.trim());
				}
			}
			// With no volume shadowed, open returns false and the set stays closed.
			if (originalVolumes.isEmpty())
			{
				log.fine("Unable to open VSS using WMI, no volumes added.");
				return false;
			}
			// The service hears about the new ids before the device lookup. If the lookup then
			// fails, the catch deletes those same ids and reports them.
			service.handleShadowsCreated(new HashSet<String>(originalVolumes.values()));
			for (Map.Entry<Character, String> e : originalVolumes.entrySet())
			{
				String output = run("wmic", "shadowcopy", "where", "ID='" + e.getValue() + "'", "get", "DeviceObject",
						"/value");
				Matcher m = DEVICE_OBJECT.matcher(output);
				// A missing device sends control to the catch, which undoes the whole set.
				if (!m.find())
					throw new IOException("No device for shadow " + e.getValue());
				snapshotVolumes.put(e.getKey(), m.group(1));
				log.info("  " + e.getKey() + " = " + m.group(1));
			}
			log.info("OPEN VSS");
			// Set last, so isOpen becomes true only after every device is mapped.
			timestamp = System.currentTimeMillis();
			return true;
		}
		catch (Exception e)
		{
			// Any failure after the loop starts deletes the shadows created so far, clears both
			// maps and throws. open therefore returns false only when no volume was shadowed.
			deleteShadowCopies(new HashSet<String>(originalVolumes.values()));
			originalVolumes.clear();
			snapshotVolumes.clear();
			throw new DebugRuntimeException("Unable to open VSS, " + e, e);
		}
	}

	public boolean isOpen()
	{
		return timestamp > 0;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void close()
	{
		try
		{
			// The finally block resets the state even if the delete or the service callback
			// throws.
			if (isOpen())
			{
				deleteShadowCopies(new HashSet<String>(originalVolumes.values()));
				log.info("CLOSE VSS");
			}
		}
		finally
		{
			timestamp = 0;
			originalVolumes.clear();
			snapshotVolumes.clear();
		}
	}

	public void deleteShadowCopies(Set<String> guids)
	{
		if (!LangUtils.hasElements(guids))
		{
			return;
		}
		// Each id is deleted separately, and a failure is only logged. The service is told only
		// about the ids whose delete succeeded.
		List<String> deleted = new ArrayList<String>();
		for (String guid : guids)
		{
			try
			{
				run("wmic", "shadowcopy", "where", "ID='" + guid + "'", "delete");
				deleted.add(guid);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Error while attempting to delete shadow " + guid + ", " + e);
			}
		}
		service.handleShadowsDeleted(deleted);
	}

	public String getShadowVolume(String path)
	{
		if (!isOpen() || !LangUtils.hasValue(path))
		{
			return null;
		}
		// The drive is the first character, upper-cased. A path whose first character is not a
		// shadowed drive letter gets null.
		return snapshotVolumes.get(Character.toUpperCase(path.charAt(0)));
	}

	public String getPath(String file)
	{
		// Separators are turned into '\' first, so "C:/data/a.txt" maps like "C:\data\a.txt". With
		// device D for drive C, that gives D + "\data\a.txt". A path shorter than 3 characters,
		// such as "C:", gets null.
		file = FileUtility.fixSeparatorsToOs(file, Os.Windows);
		String shadowVolume = getShadowVolume(file);
		if (shadowVolume == null || file.length() < 3)
		{
			return null;
		}
		return shadowVolume + "\\" + file.substring(3);
	}

	public File getFile(File file)
	{
		String newPath = getPath(file.getAbsolutePath());
		return newPath != null ? new File(newPath) : null;
	}

	public VolumeShadowFile getVolumeShadowFile(File file)
	{
		File vssFile = getFile(file);
		// The result keeps the original absolute path, while its contents are read through the
		// shadow path.
		return vssFile != null ? new VolumeShadowFile(file.getAbsolutePath(), vssFile) : null;
	}

	/**
	 * Runs the command and returns its output; a non-zero exit fails.
	 */
	private static String run(String... command) throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// stdin is closed so wmic can't block waiting for input.
		p.getOutputStream().close();
		StringBuilder out = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset())))
		{
			String line;
			while ((line = in.readLine()) != null)
				out.append(line).append('\n');
		}
		// The wait starts only after the output has ended. Both a timeout and a non-zero exit
		// throw, carrying the command and its output.
		if (!p.waitFor(COMMAND_TIMEOUT_MINUTES, TimeUnit.MINUTES))
		{
			p.destroy();
			throw new IOException("Timed out: " + String.join(" ", command));
		}
		if (p.exitValue() != 0)
			throw new IOException("Exit " + p.exitValue() + " of " + String.join(" ", command) + ": " + out.toString().trim());
		return out.toString();
	}
}
