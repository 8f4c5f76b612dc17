/*
 * Insertion-ordered queue of restore jobs keyed by restore id, with each job's priority kept in a
 * parallel map and a transient requested id. Adds and removes update both maps under the object's
 * lock, then notify observers after the lock is released. Removing a job that has not completed
 * marks it canceled. listEligible returns the runnable jobs in the most urgent priority tier
 * present.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestoreJobQueue extends Model
{
	private static final Logger log = LoggerFactory.getLogger(RestoreJobQueue.class, "RestoreQueue:: ");

	private static final long serialVersionUID = -5585551359928346827L;

	/**
	 * Insertion order makes list and listEligible return jobs in the order they were added.
	 * Re-adding an existing id keeps its original position.
	 */
	private final LinkedHashMap<Long, RestoreJob> items = new LinkedHashMap<Long, RestoreJob>();

	/**
	 * 0 means no job is requested. Because the field is transient, it returns to 0 after
	 * deserialization.
	 */
	private transient long requestedRestoreId = 0;

	/**
	 * Not final, so prioritiesMap can replace it when it is null.
	 */
	private Map<Long, RestorePriority> priorities = new HashMap<>();

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}

	public synchronized void clear()
	{
		items.clear();
		prioritiesMap().clear();
		this.requestedRestoreId = 0;
	}

	public synchronized RestoreJob getRequested()
	{
		if (requestedRestoreId > 0)
		{
			return items.get(requestedRestoreId);
		}
		return null;
	}

	public synchronized long getRequestedRestoreId()
	{
		return requestedRestoreId;
	}

	/**
	 * The call is ignored for ids that are not queued, so the requested id names either a queued
	 * job or 0.
	 */
	public synchronized void setRequestedRestoreId(long requestedRestoreId)
	{
		// TODO log when setting the requested restoreId
		if (items.containsKey(requestedRestoreId))
		{
			this.requestedRestoreId = requestedRestoreId;
		}
	}

	public synchronized List<RestoreJob> list()
	{
		return new ArrayList<RestoreJob>(items.values());
	}

	public void add(RestoreJob ri)
	{
		add(ri, RestorePriority.NORMAL, true);
	}

	public void add(RestoreJob ri, RestorePriority priority)
	{
		add(ri, priority, true);
	}

	public void add(RestoreJob ri, boolean notify)
	{
		add(ri, RestorePriority.NORMAL, notify);
	}

	private void add(RestoreJob ri, RestorePriority priority, boolean notify)
	{
		synchronized (this)
		{
			// Adding a job with an existing id replaces both the earlier job and its priority.
			items.put(ri.getRestoreId(), ri);
			prioritiesMap().put(ri.getRestoreId(), priority);
		}
		if (notify)
		{
			notifyObservers();
		}
		log.info("Added restore Job. id={}", ri);
	}

	public RestoreJob remove(long id, RemoveRestoreJobReason reason)
	{
		RestoreJob ri;
		synchronized (this)
		{
			ri = items.remove(id);
			prioritiesMap().remove(id);
			// Resetting the requested id here keeps it pointing only at queued jobs.
			if (id == requestedRestoreId)
			{
				requestedRestoreId = 0;
			}
		}
		if (ri != null)
		{
			// Completed jobs are returned unchanged. An unfinished job is marked canceled so that
			// any holder of the object sees the cancellation.
			if (!ri.isCompleted())
			{
				ri.setCanceled(true);
			}
			// The Exception is created here to record the call site's stack for the log call.
			log.infoWithDebugStack("Removed restore job. id={} reason={}", new Exception(), ri, reason);
			notifyObservers();
		}
		return ri;
	}

	public synchronized RestorePriority getPriority(long restoreId)
	{
		// A job with no stored priority counts as NORMAL.
		return prioritiesMap().getOrDefault(restoreId, RestorePriority.NORMAL);
	}

	public synchronized List<RestoreJob> listEligible()
	{
		// The tier is the priority with the smallest ordinal among jobs that are not completed,
		// canceled or paused. For example, runnable jobs at ordinals 1, 2 and 1 give tier 1, and
		// the first and third jobs are returned. If no job is runnable, the result is an empty
		// list.
		RestorePriority topTier = items.values().stream()
			.filter(job -> !job.isCompleted() && !job.isCanceled() && !job.isPaused())
			.map(job -> getPriority(job.getRestoreId()))
			.min(Comparator.comparingInt(Enum::ordinal))
			.orElse(null);

		if (topTier == null)
		{
			return new ArrayList<>();
		}
		RestorePriority tier = topTier;

		return items.values().stream()
			.filter(job -> !job.isCompleted() && !job.isCanceled() && !job.isPaused())
			.filter(job -> getPriority(job.getRestoreId()) == tier)
			.collect(Collectors.toList());
	}

	// priorities may be missing after deserializing older state
	private Map<Long, RestorePriority> prioritiesMap()
	{
		if (priorities == null)
		{
			priorities = new HashMap<>();
		}
		return priorities;
	}

	public synchronized RestoreJob get(long id)
	{
		return items.get(id);
	}

	public synchronized List<RestoreJob> getCanceledJobsByTarget(long targetId)
	{
		List<RestoreJob> matches = new ArrayList<>();
		// list() re-enters this object's lock and iterates over a copy of the jobs.
		for (RestoreJob ri : list())
		{
			if (ri.isCanceled() && ri.getTargetId() == targetId)
			{
				matches.add(ri);
			}
		}
		return matches;
	}

	public void log(Logger log)
	{
		try
		{
			// The check and the listing take the lock separately, so a concurrent change between
			// them can alter what is printed.
			if (!isEmpty())
			{
				for (RestoreJob ri : list())
				{
					log.info("id={} ({} priority)", ri, getPriority(ri.getRestoreId()));
				}
			} else
			{
				log.info("id=EMPTY");
			}
		} catch (Throwable e)
		{
			log.warn(e.toString(), e);
		}
	}
}
