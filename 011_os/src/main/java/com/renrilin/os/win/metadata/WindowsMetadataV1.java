/*
 * Holds the DOS attribute bits of one Windows file, filled by WindowsMetadataHandler.getMetadata
 * and written back by applyMetadata. getMetadataId and getOsCode tell this kind apart from the
 * other AMetadata subclasses.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

/**
 * The DOS attributes of a Windows file (see FileAttributes).
 */
public class WindowsMetadataV1 extends AMetadata
{
	private static final long serialVersionUID = -8000734917040271840L;

	private int attributes;

	public WindowsMetadataV1()
	{
	}

	@Override
	public short getMetadataId()
	{
		return 29872;
	}

	@Override
	public Os getOsCode()
	{
		return Os.Windows;
	}

	public int getAttributes()
	{
		return attributes;
	}

	public void setAttributes(int attributes)
	{
		this.attributes = attributes;
	}

	@Override
	public String toString()
	{
		// Prints the bits in hex; for example, read-only plus archive prints 0x21.
		return "WindowsMetadataV1[attributes = 0x" + Integer.toHexString(attributes) + "]";
	}
}
