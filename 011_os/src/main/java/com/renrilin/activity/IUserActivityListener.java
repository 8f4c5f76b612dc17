package com.renrilin.activity;

/**
 * Told when the user becomes active again or has been idle for the watcher's idle delay.
 */
public interface IUserActivityListener
{
	public void active();

	public void idle();
}
