/*
 * Polls the filesystem roots on a background worker and tells registered handlers which volumes
 * appeared or vanished. initialize takes a first snapshot into a map keyed by root directory and
 * passes it to each handler's initialVolumes. Each doWork runs performCheck, which rescans,
 * compares the result with the previous snapshot and calls volumeAdded or volumeRemoved, and then
 * waits up to delay milliseconds. Handlers live in a set guarded by the watcher's monitor and are
 * copied before callbacks, so callbacks run without that lock. Subclasses can override getVolumes
 * to change what is scanned.
 */
package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VolumeWatcher extends AWorker
{

	public static interface IVolumeHandler
	{
		public void initialVolumes(Collection<Volume> volumes);

		public void volumeAdded(Volume volume);

		public void volumeRemoved(Volume volume);
	}

	private static final Logger log = Logger.getLogger(VolumeWatcher.class.getName());

	/**
	 * Ten seconds between scans.
	 */
	private static final long DEFAULT_DELAY = 10000L;

	private final long delay;

	private final Set<IVolumeHandler> handlers = new HashSet<IVolumeHandler>();
	/**
	 * Keyed by root directory, so a different Volume that appears at the same root is seen as no
	 * change.
	 */
	private final Map<File, Volume> volumes = new HashMap<File, Volume>();

	public VolumeWatcher()
	{
		this(DEFAULT_DELAY);
	}

	/**
	 * @param delay
	 *        in millis
	 */
	public VolumeWatcher(final long delay)
	{
		super(VolumeWatcher.class.getSimpleName());
		this.delay = delay;
	}

	public synchronized void start()
	{
		super.start();
	}

	public synchronized void stop()
	{
		super.stop();
	}

	public void wakeup()
	{
		super.wakeup();
	}

	public final synchronized void addHandler(IVolumeHandler handler)
	{
		handlers.add(handler);
	}

	public final synchronized void removeHandler(IVolumeHandler handler)
	{
		handlers.remove(handler);
	}

	private final synchronized List<IVolumeHandler> getHandlers()
	{
		// Callbacks iterate this copy, so a handler may add or remove handlers during a callback
		// without disturbing the loop.
		return new ArrayList<IVolumeHandler>(handlers);
	}

	protected List<Volume> getVolumes()
	{
		return RootPaths.getRootFiles();
	}

	private final void populateVolumes()
	{
		// The scan runs before the monitor is taken, so the lock is held only while the map is
		// refilled.
		final List<Volume> toWatch = getVolumes();
		synchronized (this)
		{
			volumes.clear();
			for (Volume volume : toWatch)
			{
				volumes.put(volume.getRootDir(), volume);
			}
		}
	}

	private final void performCheck()
	{
		// The previous map is copied before the rescan. With old {C:, D:} and new {C:, E:}, E is
		// reported as added, and after pruning old holds only D, which is reported as removed.
		final Map<File, Volume> old = new HashMap<File, Volume>(volumes);
		populateVolumes();

		final List<Volume> added = new ArrayList<Volume>();
		for (Volume v : volumes.values())
		{
			if (!old.containsKey(v.getRootDir()))
			{
				added.add(v);
			}
		}

		for (Iterator<File> iterator = old.keySet().iterator(); iterator.hasNext();)
		{
			final File oldFile = iterator.next();
			// Dropping every root that is still present leaves only the roots that vanished.
			if (volumes.containsKey(oldFile))
			{
				iterator.remove();
			}
		}
		// old now contains only the roots that were deleted as compared to current roots...
		if (added.size() > 0 || old.size() > 0)
		{
			final List<IVolumeHandler> copy = getHandlers();
			// All additions are delivered before any removal, and each goes to every handler in
			// the copy.
			for (Volume volume : added)
			{
				log.info("VM:: Volume added: " + volume);
				for (IVolumeHandler handler : copy)
				{
					handler.volumeAdded(volume);
				}
			}
			for (Volume volume : old.values())
			{
				log.info("VM:: Volume removed: " + volume);
				for (IVolumeHandler handler : copy)
				{
					handler.volumeRemoved(volume);
				}
			}
		}
	}

	public synchronized void log()
	{
		log.config("VolumeWatcher.volumes=" + volumes);
	}

	protected void initialize() throws Exception
	{
		super.initialize();
		populateVolumes();
		// Handlers get a list that is separate from the map, which the next check refills.
		List<Volume> copy = new ArrayList<Volume>(volumes.values());
		for (IVolumeHandler handler : getHandlers())
		{
			handler.initialVolumes(copy);
		}
	}

	protected void doWork() throws Throwable
	{
		performCheck();
		synchronized (this)
		{
			try
			{
				// wait releases the monitor for the delay, so addHandler, removeHandler and log
				// are not blocked while the worker sleeps.
				wait(this.delay);
			}
			catch (InterruptedException e)
			{
				// An interrupt only cuts the wait short; it is not passed on, and this doWork call
				// returns normally.
				Thread.interrupted();
			}
		}
	}

	protected boolean handleException(Throwable e)
	{
		final DebugException d = new DebugException("Exception in NetworkInterfaceWatcher! " + e, e);
		log.log(Level.WARNING, d.getMessage(), d);
		return true;
	}

	// ========================================================================
	// Testing...

	public static void main(String[] args)
	{
		try
		{
			Format42.start(Level.FINE);
			final VolumeWatcher watcher = new VolumeWatcher();
			// The anonymous handler only logs each callback, so the initial snapshot and later
			// changes can be watched until Enter is pressed.
			final IVolumeHandler handler = new IVolumeHandler()
			{
				public void initialVolumes(Collection<Volume> volumes)
				{
					log.info("Initial volumes: " + volumes);
				}

				public void volumeAdded(Volume volume)
				{
					log.info("Handled volume added: " + volume);
				}

				public void volumeRemoved(Volume volume)
				{
					log.info("Handled volume removed: " + volume);
				}
			};
			watcher.addHandler(handler);
			watcher.start();
			waitForInput();
			log.info("Restarting watcher!");
			watcher.stop();
			watcher.start();
			waitForInput();
			log.info("Stopping watcher");
			watcher.stop();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void waitForInput() throws IOException
	{
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
