package com.renrilin.utils;

/**
 * The operating system releases told apart by SystemProperties; anything else is Other.
 */
public enum OsVersion {
	WindowsXp, WindowsVista, MacTiger, MacLeopard, Other
}
