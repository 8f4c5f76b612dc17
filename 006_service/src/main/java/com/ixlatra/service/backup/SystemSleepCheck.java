/*
 * Runs every minute and treats a gap between runs well beyond one minute as time the system spent
 * asleep, adding it to a running total of sleep minutes. The total and the last awake time are
 * loaded from the model's app state on the first run and written back on each run. The model is
 * saved at most once every eight hours.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.LorbeTecService;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemSleepCheck implements ISystemCheck {

	private static final Logger log = Logger.getLogger(SystemSleepCheck.class.getName());

	private static final long DELAY = 60000L; // 1min
	private static final double ACCEPTABLE_DELTA = 600;
	private static final long SAVE_DELAY = 28800000L; // 8hr
	
	private final LorbeTecService app;
	private int sleepMinutes = 0;
	private long activeTime = 0;
	private long lastSaved;

	public SystemSleepCheck(LorbeTecService app) {
		this.app = app;
	}

	public void reset() {
		sleepMinutes = 0;
	}
	
	public int getSleepMinutes() {
		return sleepMinutes;
	}

	public void setSleepMinutes(int minutes) {
		sleepMinutes = minutes;
	}

	@Override
	public long getDelay() {
		return DELAY;
	}

	@Override
	public boolean performCheck() {
		// Last active time
		if (activeTime < 1) {
			// Loaded only while activeTime is unset; if the stored awake time is also 0, the gap
			// check is skipped for this run.
			sleepMinutes = app.getModel().getAppState().getSleepMinutes();
			activeTime = app.getModel().getAppState().getAwakeTime();
		}

		long now = Time.getNowInMillis();
		if (activeTime > 0) {
			long diff = now - activeTime;
			// ACCEPTABLE_DELTA ensure we ignore the skew when system is heavily cpu loaded
			if (diff - DELAY > ACCEPTABLE_DELTA) {
				// A normal run sees a diff near 60000 ms: a 60300 ms gap exceeds DELAY by 300,
				// which is at most 600, so nothing is added, while a 300000 ms gap exceeds it by
				// 240000 and adds the whole 300000 / 60000 = 5 minutes.
				sleepMinutes += diff / 60000; // ms->min
			}
			if (log.isLoggable(Level.FINER)) {
				log.log(Level.FINER, "MinutesSleeping={0}, Diff={1}, Delta={2}, Delay={3}", new Object[] {sleepMinutes, diff, ACCEPTABLE_DELTA, DELAY});
			}
		}
		activeTime = now;

		app.getModel().getAppState().markAwakeTime(activeTime, sleepMinutes);

		// Save model every so often
		if (now - lastSaved > SAVE_DELAY) {
			// lastSaved starts at 0, so the first run always saves.
			app.getModel().save();
			lastSaved = now;
		}

		return true;
	}

}
