package com.renrilin.os.mac.io;

import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt8;
import com.jniwrapper.macosx.cocoa.mactypes.SInt32;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Base of the Mac File Manager (CoreServices) utilities: the framework library, the FSRef, HFS
 * name and date structures, and the conversions between them and Java files and dates.
 */
public abstract class AMacFileUtility
{
	private static final Logger log = Logger.getLogger(AMacFileUtility.class.getName());

	private static final String CORE_SERVICES = "/System/Library/Frameworks/CoreServices.framework/CoreServices";

	/**
	 * Seconds from 1904-01-01 (the Mac UTCDateTime epoch) to 1970-01-01.
	 */
	private static final long MAC_EPOCH_OFFSET_SECONDS = 2082844800L;

	private static final int MAX_PATH = 1024;

	protected final Library library = new Library(CORE_SERVICES);

	/**
	 * Opaque 80 byte reference to a file or folder.
	 */
	public static class FSRef extends Structure
	{
		private final PrimitiveArray hidden = new PrimitiveArray(new UInt8[80]);

		public FSRef()
		{
			init(new Parameter[] { hidden });
		}
	}

	/**
	 * An HFS Plus name: a length and up to 255 UTF-16 units.
	 */
	public static class HFSUniStr255 extends Structure
	{
		private final UInt16 length = new UInt16();
		private final UInt16[] unicode = new UInt16[255];

		public HFSUniStr255()
		{
			for (int i = 0; i < unicode.length; i++)
				unicode[i] = new UInt16();
			init(new Parameter[] { length, new PrimitiveArray(unicode) });
		}

		public int length()
		{
			return (int) length.getValue();
		}

		public String getUnicodeString()
		{
			int len = (int) Math.min(length.getValue(), unicode.length);
			char[] chars = new char[len];
			for (int i = 0; i < len; i++)
				chars[i] = (char) unicode[i].getValue();
			return new String(chars);
		}
	}

	/**
	 * Seconds since 1904-01-01 UTC (48 bits) and a fraction of 1/65536 second.
	 */
	public static class UTCDateTime extends Structure
	{
		private final UInt16 highSeconds = new UInt16();
		private final UInt32 lowSeconds = new UInt32();
		private final UInt16 fraction = new UInt16();

		public UTCDateTime()
		{
			init(new Parameter[] { highSeconds, lowSeconds, fraction });
		}

		/**
		 * @return seconds shifted left by 16, ORed with the fraction
		 */
		public long get64BitValue()
		{
			return (highSeconds.getValue() << 48) | (lowSeconds.getValue() << 16) | fraction.getValue();
		}

		public void set64BitValue(long value)
		{
			highSeconds.setValue((value >>> 48) & 0xFFFFL);
			lowSeconds.setValue((value >>> 16) & 0xFFFFFFFFL);
			fraction.setValue(value & 0xFFFFL);
		}
	}

	public static Date getDateFromUTCDateTime(UTCDateTime dateTime)
	{
		long value = dateTime.get64BitValue();
		long seconds = (value >>> 16) - MAC_EPOCH_OFFSET_SECONDS;
		long millis = ((value & 0xFFFFL) * 1000L) >> 16;
		return new Date(seconds * 1000L + millis);
	}

	public static UTCDateTime getUTCDateTimeFromDate(Date date)
	{
		long time = date.getTime();
		long seconds = Math.floorDiv(time, 1000L) + MAC_EPOCH_OFFSET_SECONDS;
		long fraction = (Math.floorMod(time, 1000L) << 16) / 1000L;
		UTCDateTime dateTime = new UTCDateTime();
		dateTime.set64BitValue((seconds << 16) | fraction);
		return dateTime;
	}

	/**
	 * FSPathMakeRef.
	 * 
	 * @return the reference of an existing file, or null
	 */
	public FSRef getFSRef(File file)
	{
		Function f = library.getFunction("FSPathMakeRef");
		SInt32 osStatus = new SInt32();
		FSRef fsRef = new FSRef();
		byte[] path = Arrays.copyOf(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
				file.getAbsolutePath().getBytes(StandardCharsets.UTF_8).length + 1);
		f.invoke(osStatus, new Parameter[] { new Pointer(new PrimitiveArray(path)), new Pointer(fsRef),
				new Pointer(null, true) });
		if (osStatus.getValue() != 0)
		{
			log.fine("FSPathMakeRef failed for " + file + ", osStatus=" + osStatus);
			return null;
		}
		return fsRef;
	}

	/**
	 * FSRefMakePath.
	 * 
	 * @return the POSIX path of the reference, or null
	 */
	public String getPathFromFSRef(FSRef fsRef)
	{
		Function f = library.getFunction("FSRefMakePath");
		SInt32 osStatus = new SInt32();
		byte[] buffer = new byte[MAX_PATH];
		PrimitiveArray path = new PrimitiveArray(buffer);
		f.invoke(osStatus, new Parameter[] { new Pointer(fsRef), new Pointer(path), new UInt32(MAX_PATH) });
		if (osStatus.getValue() != 0)
		{
			log.fine("FSRefMakePath failed, osStatus=" + osStatus);
			return null;
		}
		byte[] bytes = path.getBytes();
		int end = 0;
		while (end < bytes.length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}
}
