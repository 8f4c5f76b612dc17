package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Jobs waiting or running, in order, kept in a file so they survive a restart. A worker takes the
 * next job with next(), reports jobStarted / jobUpdated / jobStopped, and listeners hear the
 * matching events. A job that is stopped as done leaves the queue.
 */
public class JobQueue<T extends IJob> {
	private static final Logger log = Logger.getLogger(JobQueue.class.getName());

	private final String filename;
	private final List<T> jobs = new ArrayList<T>();
	private final Set<T> taken = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
	private final Publisher publisher = new Publisher();
	private boolean closed;

	public interface Listener {
		public void handleEvent(JobStartedEvent event);

		public void handleEvent(JobUpdateEvent event);

		public void handleEvent(JobStoppedEvent event);
	}

	public abstract static class JobEvent extends Event {
		private static final long serialVersionUID = 1L;
		private final IJob job;

		JobEvent(Object source, IJob job) {
			super(source);
			this.job = job;
		}

		public IJob getJob() {
			return job;
		}
	}

	public static class JobStartedEvent extends JobEvent {
		private static final long serialVersionUID = 1L;

		JobStartedEvent(Object source, IJob job) {
			super(source, job);
		}
	}

	public static class JobUpdateEvent extends JobEvent {
		private static final long serialVersionUID = 1L;

		JobUpdateEvent(Object source, IJob job) {
			super(source, job);
		}
	}

	public static class JobStoppedEvent extends JobEvent {
		private static final long serialVersionUID = 1L;

		JobStoppedEvent(Object source, IJob job) {
			super(source, job);
		}
	}

	public JobQueue(String filename) {
		this.filename = filename;
	}

	/**
	 * The listeners hear every job event.
	 */
	public void addListeners(IListener... listeners) {
		for (IListener l : listeners) {
			publisher.addListener(l, JobEvent.class);
		}
	}

	public synchronized void add(T job) {
		jobs.add(job);
		notifyAll();
	}

	public synchronized List<T> list() {
		return new ArrayList<T>(jobs);
	}

	public synchronized T getJob(long id) {
		for (T job : jobs) {
			if (job.getId() == id) {
				return job;
			}
		}
		return null;
	}

	/**
	 * Cancels the job; one that is not running leaves the queue at once, a running one when its
	 * worker stops it.
	 * 
	 * @return the job, or null when unknown
	 */
	public T cancel(long id) {
		T job;
		synchronized (this) {
			job = getJob(id);
			if (job == null) {
				return null;
			}
			job.cancel();
			if (job.isRunning()) {
				return job;
			}
			jobs.remove(job);
		}
		publisher.send(new JobStoppedEvent(this, job));
		return job;
	}

	/**
	 * Waits for a job that is neither running nor done nor paused.
	 * 
	 * @return the job, or null once the queue is closed
	 */
	public synchronized T next() throws InterruptedException {
		while (!closed) {
			for (T job : jobs) {
				if (!taken.contains(job) && !job.isRunning() && !job.isDone() && !job.isPaused()) {
					taken.add(job);
					return job;
				}
			}
			wait();
		}
		return null;
	}

	public void jobStarted(T job) {
		publisher.send(new JobStartedEvent(this, job));
	}

	public void jobUpdated(T job) {
		publisher.send(new JobUpdateEvent(this, job));
	}

	/**
	 * A job stopped as done leaves the queue.
	 */
	public void jobStopped(T job) {
		synchronized (this) {
			taken.remove(job);
			if (job.isDone()) {
				jobs.remove(job);
			}
		}
		publisher.send(new JobStoppedEvent(this, job));
	}

	/**
	 * Reads the jobs saved before; running jobs were interrupted and will run again.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load() {
		File file = new File(filename);
		if (!file.exists()) {
			return;
		}
		try {
			List<T> saved = (List<T>) Serializer.unserialize(FileUtility.readBytes(filename));
			for (T job : saved) {
				if (job.isRunning()) {
					job.stop(false);
				}
				if (!job.isDone()) {
					jobs.add(job);
				}
			}
			notifyAll();
		} catch (Exception e) {
			log.log(Level.WARNING, "Unable to read job queue " + filename + ", starting empty. " + e, e);
		}
	}

	public synchronized void save() {
		try {
			FileUtility.writeBytes(filename, Serializer.serialize(new ArrayList<T>(jobs)));
		} catch (Exception e) {
			log.log(Level.WARNING, "Unable to save job queue " + filename + ", " + e, e);
		}
	}

	/**
	 * Saves the jobs and wakes any worker waiting in next(), which then gets null.
	 */
	public synchronized void close() {
		save();
		closed = true;
		notifyAll();
	}

	public void log() {
		log.info(toString());
	}

	public void log(com.renrilin.logging.Logger logger) {
		logger.info("{}", this);
	}

	@Override
	public synchronized String toString() {
		return "JobQueue[file=" + filename + ", jobs=" + jobs + "]";
	}
}
