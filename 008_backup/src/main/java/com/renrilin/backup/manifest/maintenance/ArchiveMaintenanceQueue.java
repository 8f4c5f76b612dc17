/*
 * Keeps one maintenance queue, either user or system, of archive maintenance jobs keyed by a
 * source and target guid pair, and runs them. A load worker polls the MaintJobLoader whenever the
 * pending queue is empty and sends each job back through the manager. A fixed set of job workers
 * take jobs from the shared pending queue, ask the run rules whether to run, execute the job and
 * record the ones that complete. Jobs are only picked up after start(), which builds a fresh
 * pending queue and new workers; stop() closes that queue and flags every worker. A running job is
 * cancelled through its per-job Control, whose check() also applies the shared throttle. For the
 * user queue, adding or cancelling a job also updates the source's stored server properties.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides a queue of pending, currently running and completed archive maintenance jobs and executes them.
 * 
 */
public class ArchiveMaintenanceQueue {

	static final Logger log = Logger.getLogger(ArchiveMaintenanceQueue.class.getName());

	private static final long WORKER_DELAY = 300000L;
	/**
	 * Wait in milliseconds, 30 s, before the load worker's first pass.
	 */
	private static final long WORKER_STARTUP_DELAY = 30000L;

	// user requested date that marks a loaded job as required
	protected static final Date REQUIRED_DATE = new Date(315554400000L);

	private final ArchiveMaintenanceManager mgr;
	private final boolean userQueue;
	private final MaintJobLoader loader;
	private final MaintLoadWorker loadWorker;
	/**
	 * Number of job workers startJobWorkers creates; with 1, this queue's jobs run one at a time.
	 */
	private int numJobWorkers = 1;
	private final List<MaintJobWorker> jobWorkers = new ArrayList<MaintJobWorker>(5);
	private final TargetBackupManager	backupManager;
	/**
	 * Replaced on every start(), so workers created after a restart share a new queue; stop()
	 * closes the current one.
	 */
	private Queue<MaintJob> pending = new Queue<MaintJob>();
	/**
	 * Guarded by its own monitor because job workers append to it while callers read or remove
	 * entries.
	 */
	private List<MaintJob> completedJobs = new ArrayList<MaintJob>();
	private final Throttler.ThrottlerInstance throttlerInstance;

	/**
	 * Starts true, so a new queue does nothing until start(); volatile because job workers and
	 * MaintControl read it on their own threads.
	 */
	private volatile boolean stopped = true;

	public ArchiveMaintenanceQueue(final ArchiveMaintenanceManager mgr, final boolean userQueue, final TargetBackupManager backupManager,
			final Throttler.ThrottlerInstance throttlerInstance, final MaintJobLoader loader) {
		super();

		this.mgr = mgr;
		this.userQueue = userQueue;

		loadWorker = new MaintLoadWorker();

		this.loader = loader;

		this.backupManager = backupManager;
		this.throttlerInstance = throttlerInstance;
	}

	public boolean isUserQueue() {
		return userQueue;
	}

	private final void throttle() {
		throttlerInstance.throttle();
	}

	public int getRate() {
		// The cast applies to getRunDuration() before the division, so a run duration of 250
		// yields 25.
		return (int) throttlerInstance.getRunDuration() / 10;
	}

	protected TargetBackupManager getBackupManager() {
		return backupManager;
	}
	
	public synchronized void start() {
		// Repeated start() calls skip setup but still wake the load worker.
		if (stopped) {
			stopped = false;

			if (!loadWorker.isRunning()) {
				loadWorker.start();
			}

			// A fresh queue is needed because stop() closed the previous one, and it must exist
			// before startJobWorkers hands it to the workers.
			pending = new Queue<MaintJob>();
			
			startJobWorkers();
		}

		loadWorker.wakeup();
	}

	public synchronized void stop() {
		stopped = true;
		
		loadWorker.stop();
		pending.close();
		synchronized (jobWorkers) {
			for (MaintJobWorker j: jobWorkers) {
				// This only sets a flag; a running job notices it at its next Control check.
				j.stopJob();
			}
			jobWorkers.clear();
		}
	}
	
	private void startJobWorkers() {
		synchronized (jobWorkers) {
			jobWorkers.clear();
			for (int i = 0; i < numJobWorkers; i++) {
				MaintJobWorker j = new MaintJobWorker(i, pending);
				jobWorkers.add(j);
			}
		}
		
		// Threads are started from a copy outside the lock, so jobWorkers is not held while they
		// start.
		List<MaintJobWorker> workers = getJobWorkers();
		for (MaintJobWorker j: workers) {
			j.start();
		}
	}
	
	private List<MaintJobWorker> getJobWorkers() {
		synchronized (jobWorkers) {
			return new ArrayList<MaintJobWorker>(jobWorkers);
		}
	}
	
	public boolean isStopped() {
		return stopped;
	}

	public boolean isStarted() {
		return !stopped;
	}
	
	/**
	 * Looks only at jobs a worker currently holds; pending jobs are not checked.
	 */
	public boolean isRunningJob(long sourceGuid, long targetGuid) {
		List<MaintJobWorker> workers = getJobWorkers();
		for (MaintJobWorker j: workers) {
			MaintJob job = j.getItem();
			if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean containsJob(long sourceGuid, long targetGuid) {
		// Holding pending's monitor keeps the running-or-pending test consistent with addJob,
		// which adds under the same lock.
		synchronized(pending) {
			if (isRunningJob(sourceGuid, targetGuid)) return true;
			// A throwaway MaintJob works as the key because equals compares only the two guids.
			return pending.contains(new MaintJob(sourceGuid, targetGuid));
		}
	}

	public boolean removePendingJob(long sourceGuid, long targetGuid) {
		// Only a job still waiting is removed, and the user request is cleared only when a removal
		// happened.
		boolean removed = pending.remove(new MaintJob(sourceGuid, targetGuid));
		if (removed) {
			cancelUserRequested(sourceGuid, targetGuid);
		}
		return removed;
	}

	public List<MaintJob> getPendingJobs() {
		return pending.getCopy();
	}
	
	public List<MaintJob> getPendingJobs(int num) {
		return pending.getCopy(num);
	}
	
	/**
	 * The user-requested state is updated even when the job is already queued or running, so a
	 * repeat request can still set priority or required; the job itself is added only once, with
	 * priority || required as the queue flag.
	 */
	void addJob(final long sourceGuid, final long targetGuid, final boolean priority, final boolean required) {
		addUserRequested(sourceGuid, targetGuid, priority, required);
		
		synchronized(pending) {
			if (!containsJob(sourceGuid, targetGuid)) {
				pending.add(new MaintJob(sourceGuid, targetGuid), priority || required);
			}
		}
	}
	
	protected final void addUserRequested(long sourceGuid, long targetGuid, boolean priority, boolean required) {
		setUserRequested(sourceGuid, targetGuid, true, priority, required);
	}

	protected final void cancelUserRequested(long sourceGuid, long targetGuid) {
		setUserRequested(sourceGuid, targetGuid, false, false, false);
	}

	/**
	 * Returns false only for the user queue when cancelling a source whose archive is mid-reduce;
	 * the stored user-requested flag is then left unchanged and the last should-run timestamp is
	 * set to now. An IOException is logged, not thrown.
	 */
	protected boolean setUserRequested(long sourceGuid, long targetGuid, boolean userRequested, boolean priority, boolean required) {
		// only the user queue tracks the user requested state
		boolean ok = true;
		if(userQueue){
			try {
				BackupSource source = getBackupSource(sourceGuid, targetGuid);
				if (source != null) {
					BackupServerProperties props = source.getManifestMgr().getServerProperties();

					boolean previous = props.isUserRequested();
					if (userRequested) {
						// A first request, or a priority or required one, clears the last
						// should-run timestamp to 0.
						if (!previous || priority || required) {
							log.info("User requested maintenance.  Clearing last should run check timestamp. " + source);
							source.setLastShouldRunMaintenanceTimestamp(0);
						}
						
						if (!props.isReducing()) {
							log.info("User requested maintenance job.  Setting reduce state to QUEUED. " + source);
							props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
						}
						
						if (required && !props.isMaintenanceRequired()) {
							props.setMaintenanceRequired(true);
						}
					} else {
						// Only the QUEUED state is reverted to OFF; any other reduce state is left
						// as it is.
						if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {
							log.info("User requested maintenance job was CANCELLED.  Setting QUEUED reduce state to OFF. " + source);
							props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
						}
						
						if (props.isReducing()) {
							log.info("User requested maintenance job was CANCELLED but in the middle of reduce, delaying run... reduceState=" + props.getReduceState() + ", " + source);
							
							source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
							ok = false;
						} else if (props.isMaintenanceRequired()) {
							props.setMaintenanceRequired(false).store();
							
							source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
						}
					}
					
					if (ok) {
						props.setUserRequested(userRequested).store();
					}
					
					// Rebuilt from just the ids and the current reduce state, replacing the
					// source's previous stats object.
					ArchiveMaintenanceStats mstats = new  ArchiveMaintenanceStats(source.getSourceId(), source.getTargetId());
					mstats.setReduceState(props.getReduceState());
					
					source.setArchiveMaintenanceStats(mstats);
				}
			} catch (IOException e) {
				DebugException d = new DebugException(msg("Exception setting user requested flag or QUEUED! " + e + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", userRequested=" + userRequested), e);
				log.log(Level.WARNING, d.getMessage(), d);
			}
		}
		
		return ok;
	}

	public boolean interruptJob(long sourceGuid, long targetGuid) {
		return cancelJob(sourceGuid, targetGuid, false);
	}

	public boolean cancelJob(long sourceGuid, long targetGuid) {
		return cancelJob(sourceGuid, targetGuid, true);
	}

	/**
	 * Cancels only the first worker holding the pair, and blocks in MaintJobWorker.cancelJob until
	 * that job stops running or five minutes pass. The interrupt variant leaves the user request
	 * in place.
	 */
	private boolean cancelJob(long sourceGuid, long targetGuid, boolean removeRequest) {
		List<MaintJobWorker> workers = getJobWorkers();
		for (MaintJobWorker j: workers) {
			MaintJob job = j.getItem();
			if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
				j.cancelJob();

				if (removeRequest) {
					cancelUserRequested(sourceGuid, targetGuid);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * completedTime is the key: every completed job with exactly that millisecond timestamp is
	 * removed.
	 */
	public void removeCompletedJob(long completedTime) {
		synchronized (completedJobs) {
			for (Iterator<MaintJob> iterator = completedJobs.iterator(); iterator.hasNext(); ) {
				MaintJob job = iterator.next();
				if (job.completedTime == completedTime) {
					iterator.remove();
				}
			}
		}
	}
	
	public List<MaintJob> getCompletedJobs() {
		synchronized (completedJobs) {
			return new ArrayList<MaintJob>(completedJobs);
		}
	}

	public List<MaintJob> getCurrentJobs() {
		List<MaintJob> currentJobs = new ArrayList<MaintJob>();
	
		List<MaintJobWorker> workers = getJobWorkers();
		for (MaintJobWorker j: workers) {
			MaintJob job = j.getItem();
			if (job != null) {
				currentJobs.add(job);
			}
		}
		
		return currentJobs;
	}
	
	protected BackupSource getBackupSource(long sourceGuid, long targetGuid) {
		return backupManager.getBackupSource(sourceGuid, targetGuid);
	}

	protected void completedMaintenanceJob(BackupEntity entity) {
		log.finer("Completed maint job - " + entity);
	}
	
	protected void skippedMaintenanceJob(BackupEntity entity, long lastMaintenanceTimestamp) {
		log.info("Skipped maint job - lastMaintenanceTimestamp=" + new Date(lastMaintenanceTimestamp) + ", " + entity);
	}

	/**
	 * Pushes the stored last maintenance timestamp to now plus the configured interval and returns
	 * it; for example, now 1000 and interval 600000 stores 601000. If storing fails, the current
	 * time is returned instead.
	 */
	protected long rejectedMaintenanceJob(BackupEntity entity) {
		try {
			long maintInterval = backupManager.getConfig().maintenanceInterval.getValue();
			long maintTimestamp = System.currentTimeMillis() + maintInterval;
			
			BackupArchiveProperties props = entity.getManifestMgr().getProperties();

			log.info("Rejected maint job.  Setting maintTimestamp=" + maintTimestamp + " (" + new Date(maintTimestamp) + "); " + entity);

			props.setLastMaintenanceTimestamp(maintTimestamp);
			props.store();
			
			return maintTimestamp;
		} catch (IOException e) {
			DebugException d = new DebugException("Exception in rejectedMaintenanceJob! " + e + ", " + entity, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
		
		return System.currentTimeMillis();
	}

	//every 5 min - check for new work to do.
	//if nothing is pending, load up list with work to do

	private final class MaintLoadWorker extends AWorker {
		public MaintLoadWorker() {
			super("MaintLoadWorker-" + (userQueue ? "User" : "System"));
		}

		@Override
		protected void initialize() throws Exception {
			super.initialize();

			// Waits on its own monitor for the startup delay before the first doWork pass.
			synchronized (this) {
				wait(WORKER_STARTUP_DELAY);
			}
		}

		@Override
		protected void doWork() throws Throwable {
			if (isRunning()) {
				// only load new jobs if we don't know of any work to do
				int size = pending.size();
				if (size == 0) {
					List<MaintJob> moreTodos = loader.getMaintJobs();
					
					for (MaintJob maintJob : moreTodos) {
						Date userDate = maintJob.getUserRequestedDate();
						// A job counts as required only when its user date equals REQUIRED_DATE;
						// required is then passed for both of the manager's last two arguments.
						boolean required = userDate != null && REQUIRED_DATE.equals(userDate);
						mgr.addMaintJob(maintJob.sourceGuid, maintJob.targetGuid, userQueue, required, required);
					}
				}
			}

			// Skipped once stopped, so the worker does not start another long wait.
			if (isRunning()) {
				synchronized (this) {
					wait(WORKER_DELAY);
				}
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			DebugException d = new DebugException(msg("Exception in MaintWorker! " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
			// Logs the failure with the MAINT prefix and returns true.
			return true;
		}
	}

	private class MaintJobWorker extends QueueWorker<MaintJob> {
		/**
		 * Set by stopJob and read by MaintControl, so a running job stops at its next check.
		 */
		private volatile boolean stopped;
		/**
		 * True only while runJob executes; cancelJob polls it.
		 */
		private volatile boolean running;
		/**
		 * Replaced for each job, so a cancel aimed at an earlier job does not carry over.
		 */
		private volatile MaintControl maintControl;
		
		public MaintJobWorker(int num, Queue<MaintJob> queue) {
			super("MaintJobWorker" + num + "-" + (userQueue ? "User" : "System"), queue);
		}

		@Override
		protected void handle(MaintJob job) {
			try {
				// Created before the stopped check, so cancelJob always finds a control for the
				// current item.
				maintControl = new MaintControl();
				
				if (ArchiveMaintenanceQueue.this.stopped) return;
			
				BackupSource source = getBackupSource(job.sourceGuid, job.targetGuid);
				if (source == null) {
					log.warning(msg("Backup entity not found for " + job));
					return;
				}
				
				// The job is dropped, not requeued, when the entity is already under maintenance.
				if (source.isArchiveBeingMaintained()) {
					log.info(msg("BackupEntity is already being maintained. " + source));
					return;
				}
				
				try {
					// A null result means the rules chose not to run, and the job is dropped
					// without being recorded.
					ArchiveMaintenanceJob amj = ArchiveMaintenaceRunRules.shouldRun(source, userQueue, maintControl);
					if (amj != null) {
						boolean completed;
						
						try {
							job.setStats(amj.getStats());
							running = true;
							completed = amj.runJob();
						} finally {
							// Reset in finally, so a runJob that throws does not leave cancelJob
							// waiting out its full timeout.
							running = false;
						}
						
						if (completed) {
							// Only jobs whose runJob returned true get a completion time, which is
							// the key removeCompletedJob matches, and join completedJobs.
							job.setCompletedTime(System.currentTimeMillis());
							
							synchronized (completedJobs) {
								completedJobs.add(job);
							}
							
							completedMaintenanceJob(source);
						}
					}
				} catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceSkippedException e) {
					skippedMaintenanceJob(source, e.getLastMaintenanceTimestamp());
				} catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceRejectedException e) {
					rejectedMaintenanceJob(source);
				}
			} catch (Throwable e) {
				// Any other failure is logged here rather than propagated.
				DebugException d = new DebugException(msg("Exception in JobWorker! " + e), e);
				log.log(Level.WARNING, d.getMessage(), d);
			}
		}
		
		public final void cancelJob() {
			synchronized (this) {
				maintControl.cancelled = true;
				
				// Polls every 100 ms for at most 300000 ms, holding this worker's monitor the
				// whole time.
				long waitTime = 300000L;
				long start = System.currentTimeMillis();
				while (running && System.currentTimeMillis() - start < waitTime) {
					ThreadUtils.delay(100);
				}
			}
		}
		
		public final void stopJob() {
			stopped = true;
		}
		
		private final class MaintControl implements Control {
			private volatile boolean cancelled;

			@Override
			public void check() throws ControlException {
				// Any of the three flags aborts the job with ArchiveMaintStoppedException;
				// otherwise every check also passes through the shared throttler.
				if (ArchiveMaintenanceQueue.this.stopped || MaintJobWorker.this.stopped || cancelled) throw new ArchiveMaintStoppedException();
				
				throttle();
			}
		}
	}
	
	protected String msg(String s) {
		return "MAINT: " + s;
	}

	public void log() {
		log.config("ArchiveMaintenanceManager.loadWorker=" + loadWorker);
		log.config("ArchiveMaintenanceManager.jobWorkers=" + getJobWorkers());
		log.config("ArchiveMaintenanceManager.stopped=" + stopped);
		log.config("ArchiveMaintenanceManager.#pending=" + pending.size());
		log.config("ArchiveMaintenanceManager.throttlerInstance=" + throttlerInstance);
	}

	public interface MaintJobLoader {
		/**
		 * Supplies candidate jobs, whose user requested dates decide whether they are required.
		 */
		List<MaintJob> getMaintJobs();
	}

	public static final class ArchiveMaintStoppedException extends ControlException {
		private static final long serialVersionUID = 1338760156223060809L;
	}
	
	public static final class MaintJob {
		protected final long sourceGuid;
		protected final long targetGuid;
		private ArchiveMaintenanceStats stats;
		private long completedTime;
		/**
		 * Set by the loader and compared with REQUIRED_DATE by the load worker.
		 */
		private Date userRequestedDate;

		public MaintJob(long sourceGuid, long targetGuid) {
			super();
			this.sourceGuid = sourceGuid;
			this.targetGuid = targetGuid;
		}

		public long getSourceGuid() {
			return sourceGuid;
		}
		
		public long getTargetGuid() {
			return targetGuid;
		}
		
		public ArchiveMaintenanceStats getStats() {
			return stats;
		}
		
		public void setStats(ArchiveMaintenanceStats stats) {
			this.stats = stats;
		}
		
		public long getCompletedTime() {
			return completedTime;
		}
		
		public void setCompletedTime(long completedTime) {
			this.completedTime = completedTime;
		}

		public Date getUserRequestedDate() {
			return userRequestedDate;
		}

		public void setUserRequestedDate(Date userRequestedDate) {
			this.userRequestedDate = userRequestedDate;
		}

		public boolean equals(Object obj) {
			// Identity is the guid pair alone; stats, completion time and user date are ignored.
			boolean equals = sourceGuid == ((MaintJob)obj).sourceGuid && targetGuid  == ((MaintJob)obj).targetGuid;
			return equals;
		}
		
		public String toString() { 
			StringBuffer buffer = new StringBuffer();
			buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
			buffer.append("sourceGuid=").append(sourceGuid);
			buffer.append(", targetGuid=").append(targetGuid);
			buffer.append("]"); 
			
			return buffer.toString(); 
		} 
	}

}
