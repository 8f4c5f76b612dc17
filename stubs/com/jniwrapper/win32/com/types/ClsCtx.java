/*
 * Stand-in for JNIWrapper (com.jniwrapper, a commercial Java/native bridge no Maven registry serves):
 * only the members this project calls. It loads no native code; a COM call fails with ComException.
 */
package com.jniwrapper.win32.com.types;

import com.jniwrapper.util.EnumItem;

/** Where a COM object runs (CLSCTX). */
public class ClsCtx extends EnumItem
{
	public static final ClsCtx INPROC_SERVER = new ClsCtx(0x1);
	public static final ClsCtx INPROC_HANDLER = new ClsCtx(0x2);
	public static final ClsCtx LOCAL_SERVER = new ClsCtx(0x4);
	public static final ClsCtx REMOTE_SERVER = new ClsCtx(0x10);
	public static final ClsCtx SERVER = new ClsCtx(0x15);
	public static final ClsCtx ALL = new ClsCtx(0x17);

	private ClsCtx(int value)
	{
		super(value);
	}
}
