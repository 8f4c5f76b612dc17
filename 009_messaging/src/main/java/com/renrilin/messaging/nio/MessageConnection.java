/*
 * Frames messages over a non-blocking connection, each as a 6-byte header (short type id, int
 * payload length) followed by the payload. Incoming bytes gather in MessageBuffer, and each
 * complete payload goes into messageList. enqueueMessages builds those payloads into IMessage
 * objects in the single shared packet and hands that packet to the MessageQueue. No further packet
 * is queued until messagesHandled is called, and reading pauses while the pending list holds
 * maxSize bytes or more. Sending first announces an unknown type with a ClassMessage, then writes
 * header and body together, encrypting secure messages with the session's security provider.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.DisconnectedException;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.logging.Level;

public class MessageConnection extends Connection implements IMessageSender {

  /**
   * Upper bound on one payload length taken from a header, 25 * 1024 * 1024 = 26,214,400 bytes; a
   * larger length makes MessageBuffer.read throw.
   */
  private static final int MAX_MESSAGE_BYTES = 25 * 1024 * 1024;

  /**
   * The sender writes these bytes with putShort then putInt, and the receiver reads them back with
   * getShort then getInt, so both sides must keep this layout.
   */
  private static final int HEADER_LENGTH = 6; // typeId = 2, int = 4
  /**
   * Shared zero-length payload for a message whose toBytes returns null, so that message goes out
   * as a header with length 0.
   */
  private static final byte[] EMPTY = new byte[0];

  /**
   * Keeps a partly read frame between calls to read(), because one channel read may deliver only
   * part of a header or payload.
   */
  private final MessageBuffer readBuffer;

  private MessageQueue messageQueue;

  /**
   * One packet is reused for every batch: its message list is cleared and refilled, so it must not
   * be queued again before messagesHandled resets enqueued.
   */
  private MessageQueuePacket packet;

  private Session session;

  private ISecurityProvider securityProvider;

  /**
   * Complete payloads not yet built into messages; in this class it is changed only while
   * readMonitor is held.
   */
  final ArrayList<MessageListItem> messageList = new ArrayList<MessageListItem>(75);

  private int maxSize = 65536;

  /**
   * Sum of the payload bytes (remaining()) of the items in messageList; headers are not counted.
   */
  private int currentSize;

  /**
   * True from the moment the packet is added to the MessageQueue until messagesHandled runs; while
   * it is true, new frames only accumulate in messageList.
   */
  private boolean enqueued;

  /**
   * Zero-length arrays used only as lock objects: readMonitor guards the inbound list, size and
   * enqueued flag, and typeMonitor serializes type announcements.
   */
  private final Object[] readMonitor = new Object[0];

  private final Object[] typeMonitor = new Object[0];


  public MessageConnection() {
    this.readBuffer = new MessageBuffer();
    this.packet = new MessageQueuePacket(this);
  }

  /**
   * Total number of bytes available for the inbound message buffer. The default is 65536.
   * 
   * @param sizeInBytes
   *          The size (in bytes) of the buffer.
   */
  public void setInboundMessageBufferSize(final int sizeInBytes) {
    this.maxSize = sizeInBytes;
  }

  public final Session getSession() {
    return this.session;
  }

  public final void setSession(final Session session) {
    this.session = session;
    this.securityProvider = session.getMessageProvider().getSecurityProvider();
  }

  public final void setMessageQueue(final MessageQueue mq) {
    this.messageQueue = mq;
  }

  @Override
  public void close() {
    // Pending frames are dropped under the lock, so a read or messagesHandled running at the same
    // time never sees a cleared list with a stale size.
    super.close();
    synchronized (this.readMonitor) {
      this.messageList.clear();
      this.currentSize = 0;
    }
  }

  final boolean hasRoom() {
    // An empty list always allows reading, so a single frame larger than maxSize can still arrive.
    // Otherwise, for example, 70,000 pending bytes against 65536 stop reading; 60,000 bytes allow
    // one more read, which may carry the total past the limit.
    return this.messageList.isEmpty() || this.currentSize < this.maxSize;
  }

  /**
   * Returns the bytes taken from the channel, or 0 when reading is paused for lack of room;
   * end-of-stream and a null channel are reported as IOException.
   */
  public int read() throws IOException {
    int rc = 0;
    synchronized (this.readMonitor) {
      if (hasRoom()) {
        ReadableByteChannel in = getContext().getChannel();
        if (in != null) {
          rc = this.readBuffer.read(in);
        }
        else {
          throw new IOException(getContext() + " read() Channel is NULL, closed");
        }
      }
      else {
        // Without this, the selector would keep reporting the channel as readable while nothing is
        // read; messagesHandled turns interest back on.
        getContext().removeReadInterest(); // turn off interest
      }
      if (rc == -1) {
        throw new IOException(getContext() + " read() Remote socket closed");
      }
    }
    return rc;
  }

  /**
   * Runs after the queued packet's messages are processed. It clears enqueued, at once queues any
   * frames that arrived meanwhile, and then re-enables reading that read() may have switched off.
   */
  void messagesHandled() {
    synchronized (this.readMonitor) {
      this.enqueued = false;
      enqueueMessages();
      getContext().addReadInterest(); // turn on read
    }
  }

  private final void addMessage(final short typeId, final ByteBuffer dataBuffer) {
    MessageListItem item = new MessageListItem(typeId, dataBuffer);
    this.messageList.add(item);
    this.currentSize += item.dataBuffer.remaining();
    enqueueMessages();
  }

  /**
   * Frames are built in arrival order, and the whole list is flushed into one packet per call.
   */
  private final void enqueueMessages() {
    if (!this.enqueued) {
      this.packet.messages.clear();
      int numMessages = this.messageList.size();
      if (numMessages > 0) {
        // build actual messages
        for (int i = 0; i < numMessages; i++) {
          MessageListItem item = this.messageList.get(i);
          IMessage message = buildMessage(item.typeId, item.dataBuffer);

          // Handling the class message inside this loop registers its type before the next frames
          // of the same batch are built, so a message of a newly announced type can follow its
          // announcement in one read batch.
          if (message instanceof ClassMessage) {
            // handle dynamic class information by loading classes, etc
            // and then don't add to the messages to enqueue
            handleClassMessage((ClassMessage) message);
          }
          else {
            // add the message to the work list
            this.packet.messages.add(message);
          }
        }

        this.messageList.clear();
        this.currentSize = 0;

        // The packet is queued only when the list held at least one frame, even if every frame was
        // a ClassMessage and the packet's message list is empty.
        this.messageQueue.add(this.packet);
        this.enqueued = true;
        if (log.isLoggable(Level.FINER)) {
          log.finer("enqueueMessages() enqueing/handling messages " + this.packet.messages);
        }
      }
    }
  }

  /**
   * Maps the sender's remote id to a class in the receiving session's factory. A null class or a
   * non-IMessage class is only logged, so later frames with that id fail in buildMessage as an
   * unknown typeId.
   */
  private final void handleClassMessage(ClassMessage message) {
    Session session = message.getSession(); // on the receiving side
    IMessageFactory factory = session.getMessageFactory();
    long remoteId = message.getTypeId();
    Class<?> type = message.getType();
    if (type == null) {
      log.log(Level.WARNING, "SessionId: " + session.getSessionId()
          + " Unable to load dynamic class for typeId " + remoteId);
    }
    else if (!IMessage.class.isAssignableFrom(type)) {
      log.log(Level.WARNING, "SessionId: " + session.getSessionId()
          + " Dynamic class for typeId " + remoteId + " is not a message type: " + type.getName());
    }
    else {
      factory.addType(remoteId, type);
    }
  }

  /**
   * Creates an instance for typeId from the session's factory, attaches the session, decrypts the
   * payload if the message is secure, and fills it with fromBytes. Any failure is rethrown as
   * DebugRuntimeException, which ends the current read().
   */
  private final IMessage buildMessage(final short typeId, final ByteBuffer dataBuffer) {

    try {

      // create the actual message
      byte messageData[] = dataBuffer.array();

      IMessage message = this.session.getMessageFactory().newInstance(typeId);

      if (message == null) {
        throw new DebugRuntimeException("buildMessage(): Disconnect! Unknown message typeId="
            + typeId + ", session=" + this.session + ", dataBuffer=" + dataBuffer);
      }

      message.setSession(this.session);

      // The choice to decrypt depends on the message class and this side's provider, so both ends
      // must agree on both for the bytes to be read correctly.
      if (isMessageSecure(message)) {
        messageData = this.securityProvider.decrypt(this.session, messageData);
      }

      message.fromBytes(messageData);

      if (log.isLoggable(Level.FINER)) {
        log.finer("buildMessage() message built - typeId=" + typeId + ", sessionId="
            + (this.session != null ? "" + this.session.getSessionId() : "NA") + ", message="
            + message);
      }

      return message;

    }
    catch (Exception e) {
      throw new DebugRuntimeException("buildMessage(): Disconnect! Exception! typeId=" + typeId
          + ", session=" + this.session + ", dataBuffer=" + dataBuffer, e);
    }
  }

  /**
   * Sends a message or wait until there is enough room in the buffer.
   * 
   * @param message
   *          The message to send
   * @return true if sent or false otherwise
   */
  public final boolean sendMessage(final IMessage message) throws MessagingClosed, MessageException {
    return sendMessage(message, true);
  }

  /**
   * Send a message only if there is enough room in the buffer.
   * 
   * @param message
   *          The message to send
   * @return true if sent or false if not
   */
  public final boolean sendMessageWithoutBlocking(final IMessage message)
      throws MessagingClosed, MessageException {
    return sendMessage(message, false);
  }

  /**
   * Announces the message type if needed, builds the payload (shared memory, encrypted, or plain
   * bytes), prefixes the header, and passes both to Connection.write. A refused announcement
   * returns false before the message itself is touched.
   */
  private boolean sendMessage(final IMessage message, final boolean waitIfFull)
      throws MessagingClosed, MessageException {

    // tell remote side about the message type
    if (!notifyMessageType(message, waitIfFull)) {
      return false;
    }

    try {
      DataBuffer dataBuffer = null;

      if (message instanceof ISharedMemoryMessage) {

        assert !isMessageSecure(message);

        SharedMemoryBuffer sharedMemoryBuffer = ((ISharedMemoryMessage) message)
            .getSharedMemoryBuffer();
        // reset() is called before the shared memory buffer is used as the payload, and that
        // buffer is then sent directly without copying into a new byte array.
        sharedMemoryBuffer.reset();
        dataBuffer = sharedMemoryBuffer;
      }
      else {

        byte[] bytes = null;

        if (isMessageSecure(message)) {
          bytes = this.securityProvider.encrypt(message);
        }
        else {
          bytes = message.toBytes();
        }

        // allow null messages
        if (bytes == null) {
          bytes = EMPTY;
        }
        dataBuffer = new DataBuffer(ByteBuffer.wrap(bytes));
      }

      // Only payload bytes are counted; the 6 header bytes are not part of dataLength.
      int dataLength = dataBuffer.getBuffer().remaining();
      // The long remote id is narrowed to a short, so only its low 16 bits reach the receiver.
      short typeId = (short) message.getRemoteId();

      // ByteBuffer writes big-endian by default, so type id 7 with a 10-byte payload gives the
      // header bytes 00 07 00 00 00 0A.
      ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
      header.putShort(typeId);
      header.putInt(dataLength);
      header.flip();

      // A type announcement goes with the priority messages, so it always arrives before the
      // first message of its type, even a priority one that overtakes the normal queue.
      boolean priority = message instanceof IPriorityMessage || message instanceof ClassMessage;

      // Header and payload are passed together in one list with a single priority flag.
      DataBufferList dataList = new DataBufferList(new DataBuffer[] { new DataBuffer(header),
          dataBuffer }, priority);

      boolean addedForWrite = super.write(dataList, waitIfFull);

      if (log.isLoggable(Level.FINER)) {
        log.finer("sendMessage() Message addedForWrite=" + addedForWrite + ", message=" + message
            + ", typeId=" + typeId + ", dataLength=" + dataLength + ", priority=" + priority
            + ", waitIfFull=" + waitIfFull + ", dataList=" + dataList);
      }
      return addedForWrite;
    }
    catch (DisconnectedException e) {
      log.info("MessageConnection caught DisconnectedException " + e);
      throw new MessagingClosed();
    }
    catch (Exception e) {
      throw new MessageException("Exception writing message=" + message + ", e=" + e + ", " + this,
          e);
    }
  }

  /**
   * The unlocked check skips the lock once the type is known, and the recheck under typeMonitor
   * lets only one of several concurrent senders announce the type. The type is recorded only after
   * its announcement was accepted, so a refused non-blocking send returns false and the next send
   * tries the announcement again.
   */
  private final boolean notifyMessageType(final IMessage message, final boolean waitIfFull)
      throws MessagingClosed, MessageException {
    IMessageFactory factory = this.session.getMessageFactory();
    long remoteId = message.getRemoteId();
    if (!factory.hasType(remoteId)) {
      synchronized (this.typeMonitor) {
        if (!factory.hasType(remoteId)) {
          Class<?> type = message.getClass();
          if (!sendMessage(new ClassMessage(remoteId, type), waitIfFull)) {
            return false;
          }
          factory.addType(remoteId, type);
        }
      }
    }
    return true;
  }

  /**
   * A message is treated as secure only if its class implements ISecureMessage and a provider is
   * set; with no provider, it travels as plain bytes.
   */
  private final boolean isMessageSecure(final IMessage message) {
    return (message instanceof ISecureMessage) && this.securityProvider != null;
  }

  /**
   * Turns end-of-stream (-1) into an IOException, so callers only ever receive a count of zero or
   * more.
   */
  private static final int readIntoBuffer(final ReadableByteChannel in, final ByteBuffer buffer)
      throws IOException {
    int rc = in.read(buffer);
    if (rc == -1) {
      throw new IOException("End-of-stream - in=" + in);
    }
    return rc;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("MessageConnection[ ");
    b.append("sessionId=");
    if (this.session != null) {
      b.append(this.session.getSessionId());
    }
    b.append(", readBuffer=").append(this.readBuffer);
    b.append(", limit = ").append(maxSize);
    b.append(", position = ").append(currentSize);
    b.append(", #items = ").append(this.messageList.size());
    b.append(", ");
    b.append(super.toString());
    b.append("]");
    return b.toString();
  }

  // //////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////

  final class MessageBuffer {

    /**
     * Reused for every frame; its position shows how many header bytes have arrived so far.
     */
    final ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);

    ByteBuffer dataBuffer;

    /**
     * -1 until a full header has been decoded, and again after each completed frame.
     */
    private short typeId = -1;

    final void clear() {
      this.header.clear();
      this.typeId = -1;
      this.dataBuffer = null;
    }

    final int read(final ReadableByteChannel in) throws IOException {
      int bytesRead = 0;

      // Each call advances at most one frame, first the header and then its payload; bytes of a
      // following frame are left in the channel for the next read().
      if (this.header.hasRemaining()) {

        int rc = MessageConnection.readIntoBuffer(in, this.header);
        bytesRead += rc;

        if (!this.header.hasRemaining()) {
          this.header.flip();
          this.typeId = this.header.getShort();
          int dataLength = this.header.getInt();

          // Lengths are checked before allocation: more than 26,214,400 or negative throws, so no
          // buffer is created for them.
          if (dataLength > MAX_MESSAGE_BYTES) {
            throw new DebugRuntimeException("Invalid message size! - MAX_MESSAGE_BYTES="
                + MAX_MESSAGE_BYTES + ", dataLength=" + dataLength + ", header=" + this.header
                + ", header bytes=" + this.header.array());
          }

          if (dataLength < 0) {
            throw new DebugRuntimeException("Invalid message size! - dataLength=" + dataLength
                + ", header=" + this.header + ", header bytes=" + this.header.array());
          }
          // A length of 0 gives a buffer with nothing remaining, so the frame completes in this
          // same call with an empty payload.
          this.dataBuffer = ByteBuffer.allocate(dataLength);
        }
      }

      if (this.dataBuffer != null) {
        if (this.dataBuffer.hasRemaining()) {
          int rc = MessageConnection.readIntoBuffer(in, this.dataBuffer);
          bytesRead += rc;
        }

        if (!this.dataBuffer.hasRemaining()) {
          // message complete
          this.dataBuffer.flip();
          MessageConnection.this.addMessage(this.typeId, this.dataBuffer);
          // The payload buffer now belongs to messageList; clear() only drops the reference and
          // rewinds the header for the next frame.
          clear();
        }
      }

      return bytesRead;
    }
  }

  // //////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////

  final static class MessageListItem {

    final short typeId;

    final ByteBuffer dataBuffer;

    MessageListItem(final short typeId, final ByteBuffer dataBuffer) {
      this.typeId = typeId;
      this.dataBuffer = dataBuffer;
    }
  }
}
