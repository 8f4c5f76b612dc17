package jtux;

/**
 * Stand-in for jtux.UProcess of the Jtux library (POSIX process calls through JNI), which no Maven
 * registry serves. Only the structure the callers read is here; com.renrilin.os.posix.PosixProcessCommands
 * fills it.
 */
public class UProcess
{
	/** struct rlimit. */
	public static class s_rlimit
	{
		public long rlim_cur;
		public long rlim_max;
	}
}
