package com.renrilin.time;

import com.google.inject.ImplementedBy;

/**
 * Waiting, behind an interface so tests can replace it.
 */
@ImplementedBy(SleepService.class)
public interface ISleepService {

	/**
	 * Waits the given ms; an interrupt ends the wait early and is kept on the thread.
	 */
	public void sleep(long millis);
}
