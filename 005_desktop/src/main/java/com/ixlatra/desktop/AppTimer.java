/*
 * Times named intervals: begin stores a new Stopwatch under an id in a shared static map, and end
 * removes it and logs how long it ran.
 */
package com.ixlatra.desktop;

import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppTimer {
	private static final Logger log = Logger.getLogger(AppTimer.class.getName());

	static final Map<String, Stopwatch> timers = new HashMap<String, Stopwatch>();

	public static void begin(final String id) {
		timers.put(id, new Stopwatch());
		if (log.isLoggable(Level.FINEST))
			log.finest("[AppTimer] Begin " + id);
	}

	public static void end(final String id) {
		// Removing the entry means a second end, or an end with no begin, finds null and logs
		// nothing.
		final Stopwatch sw = timers.remove(id);
		if (sw != null && log.isLoggable(Level.FINER))
			log.finer("[AppTimer] End " + id + " in "
					+ Formatter.getDurationString(sw.getElapsed()));
	}
}
