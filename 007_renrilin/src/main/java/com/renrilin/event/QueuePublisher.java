package com.renrilin.event;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Publisher whose send queues the event and returns; one daemon thread delivers queued events in
 * order, so listeners are always called on that same thread. sendSynch delivers on the caller's
 * thread instead.
 */
public class QueuePublisher extends Publisher {
	private static final Logger log = Logger.getLogger(QueuePublisher.class.getName());

	private final LinkedBlockingQueue<IEvent> queue = new LinkedBlockingQueue<IEvent>();
	private final Thread thread;
	private volatile boolean closed;

	public QueuePublisher(String name) {
		thread = new Thread(this::run, "QueuePublisher-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void send(IEvent event) {
		if (closed) {
			log.fine("Closed, dropping event " + event);
			return;
		}
		queue.add(event);
	}

	public void sendSynch(IEvent event) {
		deliver(event);
	}

	/**
	 * Stops the delivery thread; events still queued are dropped.
	 */
	public void close() {
		closed = true;
		thread.interrupt();
	}

	private void run() {
		while (!closed) {
			try {
				deliver(queue.take());
			} catch (InterruptedException e) {
				break;
			} catch (Throwable t) {
				log.log(Level.WARNING, "Exception publishing event, " + t, t);
			}
		}
		queue.clear();
	}
}
