/*
 * Hands messages from a session's sender side to that same session in-process, through a
 * byte-bounded FIFO queue. A sender thread enqueues under the monitor lock and may wait for room,
 * while one daemon ReceiveWorker, started by setSession, dequeues and calls session.receiveMessage
 * outside the lock. Both sides share the queue, the byte total and the closed flag through the
 * same monitor. Closing wakes every waiter, empties the queue and closes the session once.
 */
package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.net.IOCounter;
import com.renrilin.utils.Formatter;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DirectMessageSender hands messages to its session in-process through a
 * bounded queue that is drained by a receive thread.
 * 
 */
public class DirectMessageSender implements IMessageSender {
	private static final Logger log = Logger.getLogger(DirectMessageSender.class.getName());
    private final IOCounter ioCounter = new IOCounter();
    private Session session;
	private boolean closed;
	private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();
	/**
	 * Byte limit for queued messages, 2 * 1024 * 1024 = 2097152; it bounds currentSize, not the
	 * message count.
	 */
	private int maxSize = 2 * 1024 * 1024;
	/**
	 * Sum of message.length() over queued messages: it grows on enqueue and shrinks on dequeue.
	 */
	private int currentSize;
    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();
    private final Object[] monitor = new Object[0];
	
	/**
	 * The receive thread starts here and reads this session, so the session must be set before
	 * messages can be delivered.
	 */
	void setSession(Session session) {
		this.session = session;
		
		String sid = Formatter.leftTrim("" + session.getSessionId(), 4);
		
		new ReceiveWorker("DMRcvW-sId" + sid).start();		
	}
		
	/**
	 * Close the sender and drop queued messages. The session is closed only
	 * the first time this is called.
	 */
	public void close() {
        // Checking and setting the flag under the lock means only the first caller closes the
        // session. Session.close calls close here again, and the second call finds alreadyClosed
        // true and stops the cycle.
        boolean alreadyClosed;
        synchronized (monitor) {
            alreadyClosed = closed;
            closed = true;
            messageList.clear();
            // Wakes blocked senders, which then leave their loop and return false, and wakes the
            // receive thread so it sees closed and ends.
            monitor.notifyAll();
        }
        // The session is closed outside the lock, so it does not run while holding the monitor.
        if (!alreadyClosed) {
            session.close();
        }
	}

	public boolean sendMessage(IMessage message) throws MessagingClosed, MessageException {
		return sendMessage(message, true);
	}
	
	public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException {
		return sendMessage(message, false);
	}
	
	private boolean sendMessage(IMessage message, boolean waitIfFull) throws MessagingClosed, MessageException {
	    synchronized (monitor) {
    		int len = message.length();
	        while (!closed) {
    			// An empty queue always takes the message, even one bigger than maxSize. The total
    			// can pass the limit by one message: with 2,000,000 bytes queued, a 500,000-byte
    			// message is still accepted, giving 2,500,000.
    			if (messageList.isEmpty() || (currentSize < maxSize)) {
                    ioCounter.addWrite(len);
                    lastWriteTime = System.currentTimeMillis();
                    messageList.add(message);
                    currentSize += len;
                    monitor.notify();
                    return true;
                } else if (!waitIfFull) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("DIRECT send...full but not waiting so return: message=" + message);
                    }
                    return false;
                } else {
                    try {
                        long startTime = System.currentTimeMillis();
    	                monitor.wait();
    	                if (log.isLoggable(Level.FINER)) {
    	                    log.finer("DIRECT After waiting to enqueue. waited(ms)=" + (System.currentTimeMillis() - startTime));
    	                }
    	            } catch (InterruptedException e) {
    	            	// Clears the interrupt flag and keeps waiting; interrupts do not end a
    	            	// blocked send.
    	            	Thread.interrupted();
    	            }
    	        }
	        }    			
	    }
	    // Reached only when closed, either at entry or after a wait.
	    return false;
	}
	
	private final void receiveMessages() {		
		for (;;){
		    if (closed) break;
		    
		    IMessage message = null;
		    synchronized (monitor) {
                message = (messageList.size() > 0) ? messageList.removeFirst() : null;
                if (message != null) {
                    int len = message.length();
                    ioCounter.addRead(len);
                    lastReadTime = System.currentTimeMillis();
			        currentSize -= len;
			        // Frees room for a sender waiting on a full queue.
			        monitor.notify();
                } else if (!closed) {
                    long startTime = System.currentTimeMillis();
                    try {
                    	monitor.wait();
                    } catch (InterruptedException e) {
                    	Thread.interrupted();
                    }
                    if (log.isLoggable(Level.FINER)) {
                    	log.finer("DIRECT After waiting to dequeue. waited(ms)=" + (System.currentTimeMillis() - startTime));
                    }
                }
		    }
		    
		    // Delivery runs outside the lock, so slow receivers don't block senders from
		    // enqueuing.
		    if (message != null) {
		    	try {
					try {
						session.receiveMessage(message);
					} finally {
						// The shared buffer is freed even when the receiver throws.
						if (message instanceof ISharedMemoryMessage) {
							((ISharedMemoryMessage) message).getSharedMemoryBuffer().free();
						}
					}
				} catch (Throwable e) {
					DebugException d = new DebugException("DIRECT Exception receiving message for session=" + session + ", " + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
		    }
		}		
	}
	
	
    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    public double getReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getRate();
    }

    public double getAverageReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getAverageRate();
    }

    public double getWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getRate();
    }

    public double getAverageWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getAverageRate();
    }


	private class ReceiveWorker extends Thread {
	    public ReceiveWorker(String threadName) {
	    	super(threadName);
	    	// Daemon, so this thread does not keep the JVM alive.
	    	setDaemon(true);
	    }
	    public void run() {
	    	receiveMessages();
	    }
	}
}
