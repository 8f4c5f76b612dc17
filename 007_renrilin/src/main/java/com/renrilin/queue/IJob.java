package com.renrilin.queue;

/**
 * A unit of work kept in a JobQueue until it is done or canceled.
 */
public interface IJob {

	public long getId();

	public boolean isRunning();

	public boolean isPaused();

	/** Finished: completed, failed or canceled. */
	public boolean isDone();

	public boolean isCanceled();

	public boolean isError();

	/**
	 * Stops the job; done marks it finished, otherwise it may run again later.
	 */
	public void stop(boolean done);

	/**
	 * Stops the job for good and marks it canceled.
	 */
	public void cancel();
}
