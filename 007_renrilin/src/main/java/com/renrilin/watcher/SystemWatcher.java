package com.renrilin.watcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs registered checks on one daemon thread, each once its delay has passed since its last run
 * (the first run comes one delay after it was added). A check returning false, or throwing, is
 * dropped. The thread starts with the first check added; stop ends it and drops all checks.
 */
public final class SystemWatcher {
	private static final Logger log = Logger.getLogger(SystemWatcher.class.getName());

	private static final class Entry {
		final ISystemCheck check;
		long nextRun;

		Entry(ISystemCheck check, long nextRun) {
			this.check = check;
			this.nextRun = nextRun;
		}
	}

	private static final Object lock = new Object();
	private static final List<Entry> entries = new ArrayList<Entry>();
	private static Thread thread;

	private SystemWatcher() {
	}

	public static void addSystemCheck(ISystemCheck check) {
		synchronized (lock) {
			entries.add(new Entry(check, runAt(System.currentTimeMillis(), check.getDelay())));
			if (thread == null) {
				thread = new Thread(SystemWatcher::run, "SystemWatcher");
				thread.setDaemon(true);
				thread.start();
			}
			lock.notifyAll();
		}
	}

	/**
	 * now + delay, kept at Long.MAX_VALUE (never) instead of overflowing for a delay like
	 * Long.MAX_VALUE.
	 */
	private static long runAt(long now, long delay) {
		return delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay;
	}

	public static void stop() {
		synchronized (lock) {
			entries.clear();
			thread = null;
			lock.notifyAll();
		}
	}

	private static void run() {
		Thread me = Thread.currentThread();
		while (true) {
			List<Entry> due = new ArrayList<Entry>();
			synchronized (lock) {
				if (thread != me) {
					return;
				}
				long now = System.currentTimeMillis();
				long next = Long.MAX_VALUE;
				for (Entry e : entries) {
					if (e.nextRun <= now) {
						due.add(e);
					} else {
						next = Math.min(next, e.nextRun);
					}
				}
				if (due.isEmpty()) {
					try {
						lock.wait(next == Long.MAX_VALUE ? 0 : next - now);
					} catch (InterruptedException ex) {
						return;
					}
					continue;
				}
			}
			for (Entry e : due) {
				boolean keep;
				try {
					keep = e.check.performCheck();
				} catch (Throwable t) {
					log.log(Level.WARNING, "System check failed and is dropped: " + e.check + ", " + t, t);
					keep = false;
				}
				synchronized (lock) {
					if (keep) {
						e.nextRun = runAt(System.currentTimeMillis(), e.check.getDelay());
					} else {
						entries.remove(e);
					}
				}
			}
		}
	}
}
