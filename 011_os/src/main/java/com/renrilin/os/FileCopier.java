/*
 * Specializes the io FileCopier so that a copy passes the space check only when DiskSpace reports
 * strictly more free bytes than its size.
 */
package com.renrilin.os;

import com.renrilin.io.CopyJob;
import com.renrilin.queue.JobQueue;

import java.io.File;

public class FileCopier extends com.renrilin.io.FileCopier
{

	public FileCopier(JobQueue<CopyJob> queue)
	{
		super(queue);
	}

	protected boolean isFreeSpace(File destinationFile, long size)
	{
		long freeSpace = DiskSpace.getFreeSpace(destinationFile);
		return (freeSpace > size);
	}
}
