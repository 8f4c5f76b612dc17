/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a Windows call fails with
 * FunctionExecutionException (COM calls with ComException).
 */
package com.jniwrapper.win32.io;

import com.jniwrapper.FunctionExecutionException;
import com.jniwrapper.util.EnumItem;

import java.io.File;

/** Win32 volume information (GetDriveType, GetDiskFreeSpaceEx). */
public class FileSystem
{
	public static class DriveType extends EnumItem
	{
		public static final DriveType UNKNOWN = new DriveType(0);
		public static final DriveType NO_ROOT_DIR = new DriveType(1);
		public static final DriveType REMOVABLE = new DriveType(2);
		public static final DriveType FIXED = new DriveType(3);
		public static final DriveType REMOTE = new DriveType(4);
		public static final DriveType CDROM = new DriveType(5);
		public static final DriveType RAMDISK = new DriveType(6);

		private DriveType(int value)
		{
			super(value);
		}
	}

	public static DriveType getDriveType(File root)
	{
		throw new FunctionExecutionException("GetDriveType is not available");
	}

	public static long getDiskFreeSpace(File file)
	{
		throw new FunctionExecutionException("GetDiskFreeSpaceEx is not available");
	}

	public static long getDiskTotalSize(File file)
	{
		throw new FunctionExecutionException("GetDiskFreeSpaceEx is not available");
	}
}
