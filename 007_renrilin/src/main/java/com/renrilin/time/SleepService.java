/*
 * Sleeps with Thread.sleep and restores the interrupt flag when interrupted.
 */
package com.renrilin.time;

public class SleepService implements ISleepService {

	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
