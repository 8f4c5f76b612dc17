package com.renrilin.os.mac.appledouble;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps Mac metadata of a file on systems without it in the AppleDouble file "._name" beside it:
 * a header (magic, version, 16 filler bytes, entry count), one descriptor (id, offset, length) per
 * entry, then the entries' data.
 */
public final class AppleDouble
{
	private static final int MAGIC = 0x00051607;
	private static final int VERSION = 0x00020000;
	private static final int HEADER_SIZE = 26;
	private static final int DESCRIPTOR_SIZE = 12;

	/** Entry id of the resource fork. */
	public static final int RESOURCE_FORK = 2;
	/** Entry id of the Finder info. */
	public static final int FINDER_INFO = 9;

	private AppleDouble()
	{
	}

	public static File getAppleDoubleFile(File dataFile)
	{
		return new File(dataFile.getParentFile(), "._" + dataFile.getName());
	}

	/**
	 * Adds the entry to the file's AppleDouble file, replacing an entry of the same id.
	 * 
	 * @return the AppleDouble file
	 */
	public static File addEntry(File dataFile, int entryId, byte[] data) throws IOException
	{
		File dotFile = getAppleDoubleFile(dataFile);
		Map<Integer, byte[]> entries = read(dotFile);
		entries.put(entryId, data);
		write(dotFile, entries);
		return dotFile;
	}

	/**
	 * Adds the contents of the restored resource data file as the resource fork entry.
	 * 
	 * @return the AppleDouble file
	 */
	public static File addResouceData(File dataFile, File resourceData) throws IOException
	{
		return addEntry(dataFile, RESOURCE_FORK, Files.readAllBytes(resourceData.toPath()));
	}

	private static Map<Integer, byte[]> read(File dotFile) throws IOException
	{
		Map<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		if (!dotFile.exists())
			return entries;
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(dotFile.toPath()));
		if (buf.remaining() < HEADER_SIZE || buf.getInt(0) != MAGIC)
			throw new IOException("Not an AppleDouble file: " + dotFile);
		int count = buf.getShort(24) & 0xFFFF;
		for (int i = 0; i < count; i++)
		{
			int pos = HEADER_SIZE + i * DESCRIPTOR_SIZE;
			int id = buf.getInt(pos);
			int offset = buf.getInt(pos + 4);
			int length = buf.getInt(pos + 8);
			if (offset < 0 || length < 0 || offset + length > buf.capacity())
				throw new IOException("Corrupt AppleDouble entry " + id + " in " + dotFile);
			byte[] data = new byte[length];
			buf.position(offset);
			buf.get(data);
			entries.put(id, data);
		}
		return entries;
	}

	private static void write(File dotFile, Map<Integer, byte[]> entries) throws IOException
	{
		int size = HEADER_SIZE + entries.size() * DESCRIPTOR_SIZE;
		for (byte[] data : entries.values())
			size += data.length;
		ByteBuffer buf = ByteBuffer.allocate(size);
		buf.putInt(MAGIC).putInt(VERSION).put(new byte[16]).putShort((short) entries.size());
		int offset = HEADER_SIZE + entries.size() * DESCRIPTOR_SIZE;
		for (Map.Entry<Integer, byte[]> e : entries.entrySet())
		{
			buf.putInt(e.getKey()).putInt(offset).putInt(e.getValue().length);
			offset += e.getValue().length;
		}
		for (byte[] data : entries.values())
			buf.put(data);
		Files.write(dotFile.toPath(), buf.array());
	}
}
