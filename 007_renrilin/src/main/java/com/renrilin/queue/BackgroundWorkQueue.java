/*
 * Keeps waiting work in one list ordered by descending priority, with equal priorities in arrival
 * order. Each worker thread blocks in take until work arrives or the queue closes. enqueue and
 * close wake waiting workers with notifyAll, and a worker that gets null from take stops itself.
 */
package com.renrilin.queue;

import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs background work on a few daemon worker threads, highest priority first.
 */
public class BackgroundWorkQueue {
	private static final Logger log = Logger.getLogger(BackgroundWorkQueue.class.getName());

	private final String name;
	private final LinkedList<ABackgroundWork> items = new LinkedList<ABackgroundWork>();
	private final List<Worker> workers = new ArrayList<Worker>();
	private boolean closed;

	public BackgroundWorkQueue(String name, int numWorkers) {
		this.name = name;
		// At least one worker is started, so a count of 0 or less still gives one thread.
		for (int i = 0; i < Math.max(1, numWorkers); i++) {
			Worker w = new Worker(name + "-BWQ" + i);
			workers.add(w);
			w.start(true);
		}
	}

	/**
	 * Queues the work behind work of the same or higher priority, unless work with the same id is
	 * already waiting.
	 */
	public synchronized void enqueue(ABackgroundWork work) {
		if (closed) {
			log.fine(name + ": closed, dropping " + work);
			return;
		}
		// Ids are compared with equals against waiting work only; work already taken by a worker
		// does not block a new copy.
		for (ABackgroundWork w : items) {
			if (w.getId().equals(work.getId())) {
				return;
			}
		}
		work.setEnqueueTimestamp(System.currentTimeMillis());
		ListIterator<ABackgroundWork> it = items.listIterator();
		while (it.hasNext()) {
			// Stops at the first item of lower priority and steps back so that add inserts before
			// it; e.g. priorities 5,3,1 plus a new 3 give 5,3,3,1. If no item is lower, the
			// iterator ends up at the end and the work is appended.
			if (it.next().getPriority() < work.getPriority()) {
				it.previous();
				break;
			}
		}
		it.add(work);
		notifyAll();
	}

	/**
	 * Removes and returns the waiting work.
	 */
	public synchronized ABackgroundWork[] clear() {
		ABackgroundWork[] all = items.toArray(new ABackgroundWork[items.size()]);
		items.clear();
		return all;
	}

	/**
	 * Drops the waiting work and stops the workers once their current work is done.
	 */
	public void close() {
		synchronized (this) {
			closed = true;
			items.clear();
			notifyAll();
		}
		for (Worker w : workers) {
			w.stop();
		}
	}

	public synchronized void log() {
		log.info(name + ": #waiting=" + items.size() + ", closed=" + closed + ", waiting=" + items);
	}

	private synchronized ABackgroundWork take() throws InterruptedException {
		while (!closed && items.isEmpty()) {
			wait();
		}
		// Once closed, take returns null even if items remain, although close also clears them.
		return closed ? null : items.removeFirst();
	}

	private class Worker extends AWorker {
		Worker(String threadName) {
			super(threadName);
		}

		@Override
		protected void doWork() throws Throwable {
			ABackgroundWork work = take();
			if (work == null) {
				stop();
			} else if (work.isValid()) {
				work.performWork();
			} else if (log.isLoggable(Level.FINE)) {
				log.fine(name + ": skipping work that is no longer valid " + work);
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			if (e instanceof InterruptedException) {
				return false;
			}
			log.log(Level.WARNING, name + ": exception in background work, " + e, e);
			return true;
		}
	}
}
