/*
 * Holds outgoing DataBufferLists for one connection, capping their total original byte count at
 * maxSize and serving priority items before normal ones. Producers call enqueue, which adds at
 * once when there is room and no thread is already waiting; otherwise it returns false or blocks
 * on the shared monitor. The consumer calls getNext, which retires the item it returned last time,
 * wakes waiters and hands out the head of the priority list, or else the normal list. Adding an
 * item sets write interest on the connection context, and draining the queue removes it. close
 * clears the lists and wakes blocked producers, which then throw ClosedException.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffer queue. DataBufferLists can be added to the queue and consumed by DataBufferListChannel. The queue has a portion which is
 * traced such that when new data becomes available the OP_WRITE interest can be added.
 * 
 */
public final class SendBufferQueue {
	private static final Logger log = Logger.getLogger(SendBufferQueue.class.getName());
	

	private final IConnection connection;
	private final LinkedList<DataBufferList> items = new LinkedList<DataBufferList>();
	private final LinkedList<DataBufferList> prioritytems = new LinkedList<DataBufferList>();

	
	/**
	 * The item getNext last returned; it stays at the head of its list and counted in queueSize
	 * and numItems until the next getNext call removes it.
	 */
	private DataBufferList current;
	private boolean closed;
	private int queueSize;
	private int maxSize;
	private int numItems;
	/**
	 * Producers blocked in enqueue; while nonzero, new callers skip the fast path so they cannot
	 * jump ahead of waiting threads.
	 */
	private int waitingCount;
	/**
	 * Waiting producers holding priority items; while nonzero, waiting normal items keep waiting
	 * so priority items get freed space first.
	 */
	private int waitingPriorityCount;

	private final Monitor monitor = new Monitor();

	/**
	 * maxSize is a byte budget compared against each item's original total bytes.
	 */
	public SendBufferQueue(final IConnection connection, final int maxSize) {
		if (maxSize < 1) {
			throw new RuntimeException("Queue size must be at least 1!");
		}

		this.connection = connection;

		this.maxSize = maxSize;
	}

	public final void setMaxSize(final int maxSize) {

		synchronized (monitor) {
			this.maxSize = maxSize;
		}
	}

	public final boolean enqueue(final DataBufferList newItem, boolean block) throws ClosedException {

		synchronized (monitor) {

			this.checkClosed();

			if (waitingCount == 0 && this.addToList(newItem)) {
				return true;
			}
			boolean finer = log.isLoggable(Level.FINER);

			// queue is full when we need to block
			if (!block) {
				if (finer) {
					this.finer("enqueue...full but not waiting so return: newItem=" + newItem.hashCode() + ":" + newItem);
				}

				return false;
			}

			this.waitingCount++;

			boolean priority = newItem.isPriority();

			if (priority) {
				this.waitingPriorityCount++;
			}

			if (finer) {
				this.finer("enqueue...waiting: cnt="+waitingCount+", pcnt="+waitingPriorityCount+", newItem=" + newItem.hashCode() + ":" + newItem);
			}

			long startTime = System.currentTimeMillis();
			
			while (true) {
				try {
					monitor.wait();

				} catch (InterruptedException e) {
					// clear the interrupt
					Thread.interrupted();
				}

				// close resets the counters and wakes every waiter, so a waiter leaves here with
				// ClosedException.
				this.checkClosed();

				// A normal item yields while any priority item waits; otherwise addToList can
				// still fail if the freed space is too small.
				if ((!priority && this.waitingPriorityCount != 0) || !this.addToList(newItem)) {
					// continue to wait...we are not first in line
					continue;
				}

				if (finer) {
					this.finer("Waiting item has been added...returning: waited(ms)=" + (System.currentTimeMillis() - startTime) +", cnt="+waitingCount+", pcnt="+waitingPriorityCount+", newItem=" + newItem.hashCode() + ":" + newItem);
				}
				
				if (priority) {
					this.waitingPriorityCount--;
				}

				this.waitingCount--;

				// Wakes the remaining waiters so they recheck; for example, a normal item that
				// deferred to this priority item can now try to add itself.
				if (this.waitingCount > 0) {
					// notify the other waiting threads
					monitor.notifyAll();
				}

				return true;
			}

		}

	}

	public static final class ClosedException extends IOException {
		private static final long serialVersionUID = 1711111891558207824L;

		public ClosedException(SendBufferQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}
	}

	private final void checkClosed() throws ClosedException {
		if (this.closed) {
			throw new ClosedException(this);
		}
	}

	private final boolean addToList(final DataBufferList newItem) {
		boolean added = false;
		int numBytes = newItem.getOriginalTotalBytes();

		// If the queue is empty we will add an item to avoid deadlock (otherwise the message would
		// block forever if it was bigger than the queues max size).
		if (numItems == 0 || queueSize + numBytes <= maxSize) {
			if (newItem.isPriority()) {
				prioritytems.add(newItem);
			} else {
				items.add(newItem);
			}
			queueSize += numBytes;
			numItems++;

			added = true;
			this.connection.getContext().addWriteInterest();
		}

		return added;
	}

	public final DataBufferList getNext() throws ClosedException {
		synchronized (monitor) {

			checkClosed();
			boolean finer = log.isLoggable(Level.FINER);

			// If we have a current...then we need to remove it...before we retrieve the next one
			if (current != null) {
				if (finer) {
					log.finer("getNext(): Removing current. "+this);
				}

				if (current.isPriority()) {
					prioritytems.removeFirst();
				} else {
					this.items.removeFirst();
				}

				// Subtracts the same getOriginalTotalBytes value that addToList added, so
				// queueSize stays the sum of the queued items.
				this.queueSize -= current.getOriginalTotalBytes();
				this.numItems--;
			}

			// Removing current freed space, so blocked producers must recheck.
			if (this.waitingCount > 0) {
				monitor.notifyAll();
			}

			if (numItems == 0) {
				assert (queueSize == 0);

				// Nothing is left to send, so write interest is dropped until addToList sets it
				// again.
				this.connection.getContext().removeWriteInterest();
				current = null;

			} else {
				if (prioritytems.size() > 0) {
					current = prioritytems.getFirst();
				} else {
					current = items.getFirst();
				}
			}

			if (finer) {
				log.finer("getNext(): Returning current. "+this);
			}

			return current;

		}

	}

	public final void close() {

		synchronized (monitor) {
			this.closed = true;

			this.waitingCount = 0;
			this.waitingPriorityCount = 0;

			this.items.clear();
			this.prioritytems.clear();

			this.numItems = 0;
			current = null;

			monitor.notifyAll();
		}
	}

	/**
	 * Private lock type, so outside code cannot synchronize on or notify this queue's monitor.
	 */
	private final class Monitor {}
	
	private final void finer(String msg) {
		log.finer(msg+": "+this);
	}

	
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName()).append("[");
		buffer.append("current=").append(current);
		buffer.append(", closed=").append(closed);
		buffer.append(", queueSize=").append(queueSize);
		buffer.append(", maxSize=").append(maxSize);
		buffer.append(", numItems=").append(numItems);
		buffer.append(", waitingCount=").append(waitingCount);
		buffer.append(", waitingPriorityCount=").append(waitingPriorityCount);
		buffer.append(", items.size()=").append(items.size());
		buffer.append(", prioritytems.size()=").append(prioritytems.size());
		buffer.append("]");
		return buffer.toString();
	}
}
