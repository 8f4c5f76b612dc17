package com.renrilin.os.win.io;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * An alternate data stream of an NTFS file, reached through the path "file:stream". Off Windows it
 * is restored to "file.stream" beside the file.
 */
public class NamedStreamFile extends ResourceFile
{
	private static final long serialVersionUID = -5305190937312851417L;

	private final String streamName;

	public NamedStreamFile(File actualFile, String streamName)
	{
		super(actualFile.getPath() + ":" + streamName, actualFile);
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public File getSafeOutputFile()
	{
		return new File(getActualFile().getPath() + "." + streamName.replace(':', '_'));
	}
}
