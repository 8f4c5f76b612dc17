package com.renrilin.watcher;

/**
 * A check SystemWatcher runs over and over.
 */
public interface ISystemCheck {

	/**
	 * @return ms to wait before the next run
	 */
	public long getDelay();

	/**
	 * @return false to be dropped from the watcher
	 */
	public boolean performCheck();
}
