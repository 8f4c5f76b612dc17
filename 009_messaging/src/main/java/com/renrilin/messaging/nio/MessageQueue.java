/*
 * Runs a fixed pool of daemon worker threads that take packets from one unbounded blocking queue
 * and call handle() on each. A throwable from a packet is logged and dropped, so a worker keeps
 * running. Packets added before start() wait in the queue until workers exist. close() clears
 * running, interrupts every worker and discards the queued packets.
 */
package com.renrilin.messaging.nio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker threads that hand the read messages to their sessions, off the selector thread.
 */
public class MessageQueue {
	private static final Logger log = Logger.getLogger(MessageQueue.class.getName());

	private final String name;

	private final int numWorkers;

	private final LinkedBlockingQueue<MessageQueuePacket> packets = new LinkedBlockingQueue<MessageQueuePacket>();

	private final List<Thread> workers = new ArrayList<Thread>();

	private volatile boolean running;

	public MessageQueue(String name, int numWorkers) {
		this.name = name;
		// A count of zero or less becomes one, so at least one thread drains the queue.
		this.numWorkers = Math.max(1, numWorkers);
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		for (int i = 0; i < numWorkers; i++) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					work();
				}
			}, "MQ-" + name + "-" + i);
			t.setDaemon(true);
			workers.add(t);
			t.start();
		}
	}

	public synchronized void close() {
		running = false;
		for (Thread t : workers) {
			t.interrupt();
		}
		workers.clear();
		packets.clear();
	}

	public void add(MessageQueuePacket packet) {
		packets.add(packet);
	}

	public int size() {
		return packets.size();
	}

	private void work() {
		while (running) {
			MessageQueuePacket packet;
			try {
				packet = packets.take();
			} catch (InterruptedException e) {
				// The interrupt from close() lands here, and the loop then rechecks running and
				// exits.
				continue;
			}
			try {
				packet.handle();
			} catch (Throwable t) {
				log.log(Level.WARNING, "Exception handling " + packet + ", " + t, t);
			}
		}
	}

	@Override
	public String toString() {
		return "MessageQueue[" + name + ", workers=" + numWorkers + ", queued=" + packets.size() + "]";
	}
}
