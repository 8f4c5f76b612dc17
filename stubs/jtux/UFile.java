package jtux;

/**
 * Stand-in for jtux.UFile of the Jtux library (POSIX file calls through JNI), which no Maven
 * registry serves. Only the structures the callers read are here; com.renrilin.os.posix.PosixFileCommands
 * fills them from the JDK.
 */
public class UFile
{
	/** struct stat: the members read by the callers. */
	public static class s_stat
	{
		public int st_mode;
		public long st_uid;
		public long st_gid;
		public long st_size;
	}

	/** struct statvfs: block counts are in units of f_frsize. */
	public static class s_statvfs
	{
		public long f_bsize;
		public long f_frsize;
		public long f_blocks;
		public long f_bfree;
		public long f_bavail;
	}
}
