package com.renrilin.queue;

import com.renrilin.utils.AWorker;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A worker thread handling the items of a Queue one at a time until the queue closes or the
 * worker is stopped.
 */
public abstract class QueueWorker<T> extends AWorker {
	private static final Logger log = Logger.getLogger(QueueWorker.class.getName());

	private final Queue<T> queue;
	private volatile T item;

	public QueueWorker(String threadName, Queue<T> queue) {
		super(threadName);
		this.queue = queue;
	}

	protected abstract void handle(T item);

	/**
	 * The item being handled, or null.
	 */
	public T getItem() {
		return item;
	}

	@Override
	protected void doWork() throws Throwable {
		T next = queue.take();
		if (next == null) {
			stop(); // closed
			return;
		}
		item = next;
		try {
			handle(next);
		} finally {
			item = null;
		}
	}

	@Override
	protected boolean handleException(Throwable e) {
		if (e instanceof InterruptedException) {
			return false;
		}
		log.log(Level.WARNING, getThreadName() + ": exception handling queue item, " + e, e);
		return true;
	}
}
