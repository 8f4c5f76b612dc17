package com.renrilin.queue;

/**
 * A piece of work for a BackgroundWorkQueue. Work with the same id as work already waiting is not
 * queued twice; work that is no longer valid when its turn comes is skipped.
 */
public abstract class ABackgroundWork {
	private long enqueueTimestamp;

	public abstract String getId();

	public abstract boolean isValid();

	public abstract void performWork();

	/** Higher runs first; equal priorities run in queue order. */
	public abstract int getPriority();

	public long getEnqueueTimestamp() {
		return enqueueTimestamp;
	}

	void setEnqueueTimestamp(long enqueueTimestamp) {
		this.enqueueTimestamp = enqueueTimestamp;
	}
}
