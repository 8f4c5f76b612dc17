/*
 * Int32 subtype that names three WMI privilege codes: backup 16, restore 17 and volume management
 * 27; the long constructor wraps any other code.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * Privileges of a WMI connection (WbemPrivilegeEnum).
 */
public class WbemPrivilegeEnum extends Int32
{
	public static final WbemPrivilegeEnum wbemPrivilegeBackup = new WbemPrivilegeEnum(16);
	public static final WbemPrivilegeEnum wbemPrivilegeRestore = new WbemPrivilegeEnum(17);
	public static final WbemPrivilegeEnum wbemPrivilegeManageVolume = new WbemPrivilegeEnum(27);

	public WbemPrivilegeEnum()
	{
	}

	public WbemPrivilegeEnum(long value)
	{
		super(value);
	}
}
