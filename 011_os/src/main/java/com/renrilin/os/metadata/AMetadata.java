package com.renrilin.os.metadata;

import com.renrilin.utils.Os;

import java.io.Serializable;

/**
 * Metadata of a file (ownership, permissions, platform attributes) as it is backed up. Each kind has
 * its own id, written before its serialized fields, so it can be rebuilt by MetadataServices. A
 * subclass needs a public no-argument constructor.
 */
public abstract class AMetadata implements Serializable
{

	private static final long serialVersionUID = 2164325618466412131L;

	/**
	 * @return the id this kind of metadata is stored under; unique among all kinds
	 */
	public abstract short getMetadataId();

	/**
	 * @return the OS family the metadata was read on
	 */
	public abstract Os getOsCode();
}
