package com.renrilin.os.posix;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

/**
 * The few C library calls the JDK doesn't offer, through JNA. Loaded on first use, so it is never
 * touched on Windows.
 */
interface LibC extends Library
{
	LibC INSTANCE = Native.load("c", LibC.class);

	int chmod(String path, int mode);

	int lchown(String path, int uid, int gid);

	int getuid();

	int getgid();

	int getrlimit(int resource, RLimit rlim);

	@Structure.FieldOrder({ "rlim_cur", "rlim_max" })
	public static class RLimit extends Structure
	{
		public long rlim_cur;
		public long rlim_max;
	}
}
