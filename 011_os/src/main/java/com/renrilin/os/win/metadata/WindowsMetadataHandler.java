/*
 * Reads and restores Windows file metadata. getMetadata packs the DOS attribute bits from
 * FileAttributes into a WindowsMetadataV1, and applyMetadata writes them back. getResourceFiles
 * lists a file's alternate data streams through kernel32 FindFirstStreamW and FindNextStreamW and
 * wraps each one as a NamedStreamFile. The kernel32 binding is loaded on first use and shared by
 * all instances.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.NamedStreamFile;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Windows metadata: the DOS attributes of a file, and its alternate data streams as resource files.
 */
public class WindowsMetadataHandler implements IMetadataHandler
{
	private static final Logger log = Logger.getLogger(WindowsMetadataHandler.class.getName());

	/** The unnamed (main) stream of a file. */
	private static final String DEFAULT_STREAM = "::$DATA";
	/**
	 * Suffix that is cut from each reported stream name.
	 */
	private static final String DATA_SUFFIX = ":$DATA";

	/**
	 * kernel32 stream enumeration.
	 */
	interface Kernel32 extends Library
	{
		/**
		 * The handle FindFirstStreamW returns when it fails.
		 */
		Pointer INVALID_HANDLE_VALUE = Pointer.createConstant(-1);

		/**
		 * infoLevel 0 is the standard level that fills a WIN32_FIND_STREAM_DATA; flags must be 0.
		 */
		Pointer FindFirstStreamW(WString fileName, int infoLevel, FindStreamData data, int flags);

		boolean FindNextStreamW(Pointer handle, FindStreamData data);

		boolean FindClose(Pointer handle);
	}

	/** WIN32_FIND_STREAM_DATA */
	@Structure.FieldOrder({ "StreamSize", "cStreamName" })
	public static class FindStreamData extends Structure
	{
		public long StreamSize;
		// MAX_PATH plus 36 characters is the size Windows declares for this field, so the
		// structure layout matches the native one.
		public char[] cStreamName = new char[260 + 36];

		String getName()
		{
			// Reads the name up to its first NUL character.
			return Native.toString(cStreamName);
		}
	}

	private static Kernel32 kernel32;

	/**
	 * Synchronized so that concurrent first calls load the library only once.
	 */
	private static synchronized Kernel32 getKernel32()
	{
		if (kernel32 == null)
			kernel32 = Native.load("kernel32", Kernel32.class);
		return kernel32;
	}

	/**
	 * Returns null, not an empty array, for directories and for files with only the main stream.
	 */
	public ResourceFile[] getResourceFiles(File file)
	{
		// Directories are not searched for streams.
		if (file.isDirectory())
			return null;
		List<ResourceFile> streams = new ArrayList<ResourceFile>();
		FindStreamData data = new FindStreamData();
		Kernel32 k = getKernel32();
		// If the search can't start, for example when the file can't be opened, the result is the
		// same null as for a file without streams.
		Pointer handle = k.FindFirstStreamW(new WString(file.getAbsolutePath()), 0, data, 0);
		if (handle == null || Kernel32.INVALID_HANDLE_VALUE.equals(handle))
			return null;
		try
		{
			// A do-while, because FindFirstStreamW has already filled data with the first stream.
			do
			{
				String name = data.getName();
				// Skips the main stream "::$DATA" and any name that does not start with ':'.
				if (!DEFAULT_STREAM.equals(name) && name.startsWith(":"))
				{
					// ":name:$DATA" becomes "name"
					String streamName = name.substring(1);
					if (streamName.endsWith(DATA_SUFFIX))
						streamName = streamName.substring(0, streamName.length() - DATA_SUFFIX.length());
					streams.add(new NamedStreamFile(file, streamName));
				}
			}
			while (k.FindNextStreamW(handle, data));
		}
		finally
		{
			// The find handle is closed even when building a NamedStreamFile throws.
			k.FindClose(handle);
		}
		return streams.isEmpty() ? null : streams.toArray(new ResourceFile[streams.size()]);
	}

	public AMetadata getMetadata(File file) throws Exception
	{
		WindowsMetadataV1 meta = new WindowsMetadataV1();
		// An IOException from FileAttributes, as on a file system with no DOS attributes, reaches
		// the caller.
		meta.setAttributes(FileAttributes.getAttributes(file));
		return meta;
	}

	public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation)
			throws Exception
	{
		// Only Windows metadata is applied. Any other kind is logged and reported as not applied
		// with false.
		if (metadata instanceof WindowsMetadataV1)
		{
			// All four bits are written, so bits that are absent from the stored value are cleared
			// on the file.
			FileAttributes.setAttributes(file, ((WindowsMetadataV1) metadata).getAttributes());
			return true;
		}
		log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
		return false;
	}
}
