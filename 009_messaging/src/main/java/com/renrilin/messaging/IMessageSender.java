package com.renrilin.messaging;

/**
 * IMessageSender is an interface that defines a source for messages.
 * 
 */
public interface IMessageSender {

	/**
	 * Send a message.
	 * 
	 * @param message
	 * @throws MessagingClosed
	 * @throws MessageException
	 */
    public boolean sendMessage(IMessage message) throws MessagingClosed, MessageException;
    
    /**
     * The caller guarantees not to be blocked even if the outgoing message
     * queue is full.  The normal sendMessage() is called within a synchronized
     * block and if it blocks due to a full queue, it will keep other threads
     * from sending a message.
     * 
     * @param message
     * @return true if message was sent successfully, false otherwise
     * @throws MessagingClosed
     * @throws MessageException
     */
    public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException;
	
	/**
	 * When has this message sender last read content?
	 * 
	 * @return
	 */
	public long getLastReadTime();
    /**
     * The session reports its last activity as the later of this value and the last write time.
     */
    public void setLastReadTime(long lastReadTime);
	
	/**
	 * When has this message sender last write content?
	 * 
	 * @return
	 */
	public long getLastWriteTime();
    public void setLastWriteTime(long lastWriteTime);
    
    /**
     * Current and running-average throughput, in bytes per second, for each direction.
     */
    public double getReadRateInBytesPerSec();
    public double getAverageReadRateInBytesPerSec();
    public double getWriteRateInBytesPerSec();
    public double getAverageWriteRateInBytesPerSec();
    
    /**
     * Close the sender;
     */
    public void close();
}
