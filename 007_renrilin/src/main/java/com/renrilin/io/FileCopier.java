package com.renrilin.io;

import com.renrilin.queue.JobQueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the copy jobs of a queue, one at a time, on a daemon thread. Each task copies its source
 * (a file or a whole directory) into its destination directory under the same name; MOVE deletes
 * the source afterwards. An entry of that name already at the destination fails the job unless a
 * task option renames or replaces it. A job that fails or is canceled leaves a partial copy
 * removed.
 */
public class FileCopier {
	private static final Logger log = Logger.getLogger(FileCopier.class.getName());

	private final JobQueue<CopyJob> queue;
	private Thread thread;

	private static class CanceledException extends IOException {
		private static final long serialVersionUID = 1L;

		CanceledException() {
			super("Copy canceled");
		}
	}

	public FileCopier(JobQueue<CopyJob> queue) {
		this.queue = queue;
	}

	public synchronized void start() {
		if (thread == null) {
			thread = new Thread(this::run, "FileCopier");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void add(CopyJob job) {
		queue.add(job);
	}

	/**
	 * @return true when the destination has room for size more bytes
	 */
	protected boolean isFreeSpace(File destinationFile, long size) {
		return destinationFile.getUsableSpace() > size;
	}

	private void run() {
		while (true) {
			CopyJob job;
			try {
				job = queue.next();
			} catch (InterruptedException e) {
				return;
			}
			if (job == null) {
				return; // queue closed
			}
			runJob(job);
		}
	}

	void runJob(CopyJob job) {
		job.start();
		queue.jobStarted(job);
		File created = null;
		try {
			long numFiles = 0;
			long numBytes = 0;
			for (CopyJob.CopyTask task : job.getTasks()) {
				File src = new File(task.getSource());
				if (!src.exists()) {
					fail(job, CopyJob.Error.FILE_NOT_FOUND, "Source missing: " + src);
					return;
				}
				numFiles += countFiles(src);
				numBytes += FileUtility.calcDiskUsage(src);
			}
			job.setTotals(numFiles, numBytes);
			queue.jobUpdated(job);

			for (CopyJob.CopyTask task : job.getTasks()) {
				File src = new File(task.getSource());
				File destDir = new File(task.getDestination());
				if (!destDir.isDirectory()) {
					fail(job, CopyJob.Error.DESTINATION_NOT_DIRECTORY, "Destination is not a directory: " + destDir);
					return;
				}
				if (!isFreeSpace(destDir, FileUtility.calcDiskUsage(src))) {
					fail(job, CopyJob.Error.NOT_ENOUGH_SPACE, "Not enough space in " + destDir + " for " + src);
					return;
				}
				File dest = new File(destDir, src.getName());
				if (dest.exists() && !makeRoom(task, dest)) {
					fail(job, CopyJob.Error.DESTINATION_EXISTS, "Destination exists: " + dest);
					return;
				}
				created = dest;
				copy(job, src, dest);
				created = null;
				if (task.hasOption(CopyJob.Option.MOVE) && !FileUtility.deleteAll(src)) {
					log.warning("Copied but unable to delete the source of " + task);
				}
			}
			job.stop(true);
			log.info("Copy job done " + job);
		} catch (CanceledException e) {
			log.info("Copy job canceled " + job);
		} catch (Throwable t) {
			log.log(Level.WARNING, "Copy job failed " + job + ", " + t, t);
			job.setError(CopyJob.Error.SYSTEM);
			job.stop(true);
		} finally {
			if (created != null) {
				FileUtility.deleteAll(created);
			}
			queue.jobStopped(job);
		}
	}

	private static void fail(CopyJob job, CopyJob.Error error, String msg) {
		log.warning("Copy job failed, " + msg + "; " + job);
		job.setError(error);
		job.stop(true);
	}

	/**
	 * Clears dest according to the task's conflict option.
	 * 
	 * @return false when the entry has to stay (no option, or it could not be moved)
	 */
	private static boolean makeRoom(CopyJob.CopyTask task, File dest) {
		if (task.hasOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
			return FileUtility.deleteAll(dest);
		} else if (task.hasOption(CopyJob.Option.CONFLICT_RENAME_ORIGINAL)) {
			return dest.renameTo(new File(dest.getPath() + "." + System.currentTimeMillis()));
		}
		return false;
	}

	private static long countFiles(File f) {
		if (!f.isDirectory()) {
			return 1;
		}
		long n = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				n += countFiles(c);
			}
		}
		return n;
	}

	private void copy(CopyJob job, File src, File dest) throws IOException {
		if (job.isCanceled()) {
			throw new CanceledException();
		}
		if (src.isDirectory()) {
			FileUtility.mkdirs(dest);
			File[] children = src.listFiles();
			if (children != null) {
				for (File c : children) {
					copy(job, c, new File(dest, c.getName()));
				}
			}
		} else {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			job.addCompleted(1, src.length());
			queue.jobUpdated(job);
		}
	}
}
