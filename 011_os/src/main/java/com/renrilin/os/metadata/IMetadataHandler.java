package com.renrilin.os.metadata;

import java.io.File;

/**
 * Reads and writes the metadata of files on one OS family.
 */
public interface IMetadataHandler
{
	/**
	 * @return the resource files (forks, named streams) of the file, or null when it has none
	 */
	public ResourceFile[] getResourceFiles(File file);

	/**
	 * @return the file's metadata, or null when none could be read
	 */
	public AMetadata getMetadata(File file) throws Exception;

	/**
	 * Writes the metadata to the file.
	 * 
	 * @param fileType the backup file type (see FileStat)
	 * @param originalLocation whether the file is restored to where it was backed up from
	 * @return true when the metadata was of a kind this handler applies
	 */
	public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation)
			throws Exception;
}
