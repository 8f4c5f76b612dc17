package com.renrilin.activity;

import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Samples a driver's last activity time and tells its listeners when the user turns idle (no input
 * for the idle delay) or active again. The user counts as active at start. While idle the driver is
 * sampled at the idle sample rate, so returning activity is noticed quickly; while active it is
 * sampled at the active sample rate.
 */
public class UserActivityWatcher extends AWorker
{
	private static final Logger log = Logger.getLogger(UserActivityWatcher.class.getName());

	private final IUserActivityDriver driver;
	private final List<IUserActivityListener> listeners = new ArrayList<IUserActivityListener>();

	private long idleDelay;
	private long idleSampleRate;
	private long activeSampleRate;
	private boolean idle;

	public UserActivityWatcher(IUserActivityDriver driver)
	{
		super(UserActivityWatcher.class.getSimpleName());
		this.driver = driver;
	}

	public void addListener(IUserActivityListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IUserActivityListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * @param idleDelay millis without input after which the user is idle
	 * @param idleSampleRate millis between samples while the user is idle
	 * @param activeSampleRate millis between samples while the user is active
	 */
	public synchronized void start(long idleDelay, long idleSampleRate, long activeSampleRate)
	{
		this.idleDelay = idleDelay;
		this.idleSampleRate = idleSampleRate;
		this.activeSampleRate = activeSampleRate;
		this.idle = false;
		super.start(true);
	}

	public boolean isIdle()
	{
		return idle;
	}

	protected void doWork() throws Throwable
	{
		final long idleTime = System.currentTimeMillis() - driver.getLastActivityTimeInMs();
		final boolean nowIdle = idleTime >= idleDelay;
		if (nowIdle != idle)
		{
			idle = nowIdle;
			final List<IUserActivityListener> copy;
			synchronized (listeners)
			{
				copy = new ArrayList<IUserActivityListener>(listeners);
			}
			for (IUserActivityListener listener : copy)
			{
				if (nowIdle)
					listener.idle();
				else
					listener.active();
			}
		}
		synchronized (this)
		{
			try
			{
				wait(idle ? idleSampleRate : activeSampleRate);
			}
			catch (InterruptedException e)
			{
				Thread.interrupted();
			}
		}
	}

	protected boolean handleException(Throwable e)
	{
		log.log(Level.WARNING, "Exception watching user activity, " + e, e);
		// a failing driver is not retried in a tight loop
		return false;
	}
}
