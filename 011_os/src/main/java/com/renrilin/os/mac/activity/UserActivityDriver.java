/*
 * Reports the time of the last user activity on a Mac by calling the native "idletime" function
 * through JNIWrapper. The value it fills is treated as milliseconds since activity and is
 * subtracted from the current time. To keep repeated samples stable, a computed time within one
 * second of the cached one is ignored and the cached value is returned. main runs a
 * UserActivityWatcher over this driver and logs the active and idle transitions.
 */
package com.renrilin.os.mac.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.logging.Format42;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.UInt64;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserActivityDriver implements IUserActivityDriver {
	private static final Logger log = Logger.getLogger(UserActivityDriver.class.getName());

	// instance fields
	private final Library lib;
	/**
	 * Starts at 0, so the first call always falls outside the one-second window and stores a fresh
	 * value.
	 */
	private long lastActivityTimeInMs;

	public UserActivityDriver() {
		super();
		lib = new Library("idletime");
		log.info("Mac UserActivityDriver constructed.");
	}

	public long getLastActivityTimeInMs() {
		UInt64 idleTime = new UInt64();
		// The function is looked up again on every call rather than cached.
		Function f = lib.getFunction("idletime");
		f.invoke(idleTime);
		long msSince = idleTime.getValue();
		long tmpLastActivityTimeInMs = System.currentTimeMillis() - msSince;
		boolean reuse;
		// ignore skewed time stamps (be graceful)
		if (lastActivityTimeInMs >= tmpLastActivityTimeInMs - 1000 && lastActivityTimeInMs <= tmpLastActivityTimeInMs + 1000) {
			reuse = true;
		} else {
			lastActivityTimeInMs = tmpLastActivityTimeInMs;
			reuse = false;
		}
		if (log.isLoggable(Level.FINEST)) log.finest((reuse ? "Reusing same last active time." : "New last active time.") + " lastActivityTimeInMs=" + tod(
				lastActivityTimeInMs) + ", msSince=" + msSince + ", tmpLastActivityTimeInMs=" + tod(tmpLastActivityTimeInMs));
		return lastActivityTimeInMs;
	}

	/**
	 * Formats a timestamp as raw epoch milliseconds followed by its Date string, for the
	 * finest-level log line.
	 */
	private static final String tod(long ts) {
		return ts + " (" + new Date(ts) + ")";
	}

	// test instrumentation
	public static void main(String[] args) {
		DefaultLibraryLoader.getInstance().addPath("../com.jniwrapper.jniwrap/bin");
		DefaultLibraryLoader.getInstance().addPath("../idletime/bin");
		Format42.start(Level.FINEST);
		Logger log = Logger.getLogger(UserActivityDriver.class.getName());
		System.setProperty("c42.system.build.env", "dev");

		UserActivityWatcher test = new UserActivityWatcher(new UserActivityDriver());
		test.addListener(new IUserActivityListener() {

			public void active() {
				log.info("++++++++++ User is ACTIVE ++++++++++ ");
			}

			public void idle() {
				log.info("++++++++++ User is IDLE ++++++++++ ");
			}

		});

		long idleDelay = 5000;
		long idleSampleRate = 1000;
		long activeSampleRate = 1000;
		test.start(idleDelay, idleSampleRate, activeSampleRate);

		Object[] monitor = new Object[] {};
		// The array is local and never notified, so this wait blocks the main thread indefinitely
		// while the watcher keeps sampling.
		synchronized (monitor) {
			try {
				monitor.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
