package com.renrilin.activity;

/**
 * Platform access to the time of the user's last keyboard or mouse input.
 */
public interface IUserActivityDriver
{
	/**
	 * @return the absolute time (millis since 1970) of the user's last input
	 */
	public long getLastActivityTimeInMs();
}
