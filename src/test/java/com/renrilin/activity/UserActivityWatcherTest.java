/*
 * Checks that UserActivityWatcher first reports idle from a supplier of the last activity time,
 * then reports active once that time moves forward.
 */
package com.renrilin.activity;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UserActivityWatcherTest
{
	/**
	 * Volatile, so the time written on the test thread is seen by whichever thread calls the
	 * supplier.
	 */
	private volatile long lastActivity = System.currentTimeMillis();

	@Test
	public void tellsIdleAfterTheDelayAndActiveOnInput() throws Exception
	{
		final CountDownLatch idle = new CountDownLatch(1);
		final CountDownLatch active = new CountDownLatch(1);
		UserActivityWatcher watcher = new UserActivityWatcher(() -> lastActivity);
		watcher.addListener(new IUserActivityListener()
		{
			public void idle()
			{
				idle.countDown();
			}

			public void active()
			{
				active.countDown();
			}
		});
		watcher.start(200, 10, 10);
		try
		{
			assertTrue("idle", idle.await(5, TimeUnit.SECONDS));
			// Moving the last activity to now acts as the user input that should bring the active
			// callback.
			lastActivity = System.currentTimeMillis();
			assertTrue("active", active.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			watcher.stop();
		}
	}
}
