/*
 * Holds one copy or move request as a list of tasks, together with its shared progress state: run
 * flags, accumulated running time, file and byte totals against completed counts, and the errors
 * met. Every accessor of that state is synchronized on the job, so a worker can update it while
 * other threads read it, and getTasks hands out a copy of the list. Running time is summed over
 * start and stop pairs, so a job can be stopped and started again.
 */
package com.renrilin.io;

import com.renrilin.queue.IJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A job copying (or moving) files and directories into destination directories, one task each,
 * with its progress and errors. Run by a FileCopier.
 */
public class CopyJob implements IJob, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Option {
		/** Fail when the destination already holds an entry of the same name. */
		CONFLICT_ERROR,
		/** Rename an existing entry of the same name out of the way first. */
		CONFLICT_RENAME_ORIGINAL,
		/** Replace an existing entry of the same name. */
		CONFLICT_OVERWRITE,
		/** Delete the source once it is copied. */
		MOVE
	}

	public enum Error {
		SYSTEM, FILE_NOT_FOUND, DESTINATION_NOT_DIRECTORY, DESTINATION_NOT_FOUND, DESTINATION_UNAVAILABLE, DRIVE_PATH_ALREADY_USED,
		DESTINATION_EXISTS, NOT_ENOUGH_SPACE
	}

	/**
	 * Copies the source file or directory into the destination directory.
	 */
	public static class CopyTask implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String source;
		private final String destination;
		private final List<Option> options;

		public CopyTask(String source, String destination, Option[] options) {
			this.source = source;
			this.destination = destination;
			// Without options the task gets an empty list, so hasOption is false for every option.
			this.options = options != null ? Arrays.asList(options) : new ArrayList<Option>();
		}

		public String getSource() {
			return source;
		}

		public String getDestination() {
			return destination;
		}

		public boolean hasOption(Option option) {
			return options.contains(option);
		}

		@Override
		public String toString() {
			return "CopyTask[" + source + " -> " + destination + ", options=" + options + "]";
		}
	}

	private final long id;
	private final List<CopyTask> tasks = new ArrayList<CopyTask>();
	private final List<Error> errors = new ArrayList<Error>();
	/**
	 * running and startTime together mark an open interval that has not yet been added to
	 * durationInMillis.
	 */
	private boolean running;
	private boolean paused;
	private boolean done;
	private boolean canceled;
	private long startTime;
	private long durationInMillis;
	private long totalNumFiles;
	private long totalNumBytes;
	private long completedNumFiles;
	private long completedNumBytes;

	public CopyJob(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public synchronized void add(CopyTask task) {
		tasks.add(task);
	}

	public synchronized List<CopyTask> getTasks() {
		return new ArrayList<CopyTask>(tasks);
	}

	public synchronized CopyTask getFirstTask() {
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	public synchronized void setError(Error error) {
		errors.add(error);
	}

	public synchronized boolean isError() {
		return !errors.isEmpty();
	}

	public synchronized Error getFirstError() {
		return errors.isEmpty() ? null : errors.get(0);
	}

	public synchronized void start() {
		running = true;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Adds the open interval only while running, so a second stop adds nothing, and done only ever
	 * changes from false to true. Example: start at 1000 and stop(false) at 4000 gives 3000 ms,
	 * and done stays false.
	 */
	public synchronized void stop(boolean done) {
		if (running) {
			durationInMillis += System.currentTimeMillis() - startTime;
		}
		running = false;
		this.done = this.done || done;
	}

	/**
	 * Canceling also ends the job as done, so isDone is true for a canceled job.
	 */
	public synchronized void cancel() {
		canceled = true;
		stop(true);
	}

	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	public synchronized boolean isDone() {
		return done;
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	/**
	 * Time spent running so far.
	 */
	public synchronized long getDurationInMillis() {
		// Includes the time of the current run: with 3000 ms saved and a run started at 10000, a
		// call at 12000 gives 5000. Pausing does not stop this clock; only stop does.
		return durationInMillis + (running ? System.currentTimeMillis() - startTime : 0);
	}

	/**
	 * Totals are replaced on each call, while addCompleted adds to the completed counts, so the
	 * completed counts can be compared with these totals to show progress.
	 */
	public synchronized void setTotals(long numFiles, long numBytes) {
		totalNumFiles = numFiles;
		totalNumBytes = numBytes;
	}

	public synchronized void addCompleted(long numFiles, long numBytes) {
		completedNumFiles += numFiles;
		completedNumBytes += numBytes;
	}

	public synchronized long getTotalNumFiles() {
		return totalNumFiles;
	}

	public synchronized long getTotalNumBytes() {
		return totalNumBytes;
	}

	public synchronized long getCompletedNumFiles() {
		return completedNumFiles;
	}

	public synchronized long getCompletedNumBytes() {
		return completedNumBytes;
	}

	@Override
	public synchronized String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", tasks=" + tasks + ", running=" + running + ", done=" + done + ", canceled="
				+ canceled + ", errors=" + errors + ", " + completedNumFiles + "/" + totalNumFiles + " files, " + completedNumBytes + "/"
				+ totalNumBytes + " bytes]";
	}
}
