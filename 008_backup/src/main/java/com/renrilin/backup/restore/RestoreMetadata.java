package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * The stored metadata block of a file version (as in the archive: compressed and/or encrypted as
 * its block type says), sent ahead of the file's data so the restore can apply it.
 */
public class RestoreMetadata implements Serializable {
	private static final long serialVersionUID = -8306390934187766613L;

	private final byte[] data;
	private final MD5Value sourceStrongChecksum;
	private final byte blockType;

	public RestoreMetadata(byte[] data, MD5Value sourceStrongChecksum, byte blockType) {
		this.data = data;
		this.sourceStrongChecksum = sourceStrongChecksum;
		this.blockType = blockType;
	}

	public byte[] getData() {
		return data;
	}

	/** The MD5 of the metadata before it was compressed and encrypted. */
	public MD5Value getSourceStrongChecksum() {
		return sourceStrongChecksum;
	}

	public byte getBlockType() {
		return blockType;
	}

	@Override
	public String toString() {
		return "RestoreMetadata[len=" + (data != null ? data.length : 0) + ", type=" + blockType + ", checksum="
				+ sourceStrongChecksum + "]";
	}
}
