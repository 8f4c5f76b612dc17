/*
 * Owns one connection factory, one session manager and one message queue, all shared by every
 * connection it opens. The constructor makes the factory create MessageConnection objects, applies
 * the socket options, and installs DHBlowfishProvider when security is enabled. Local sessions are
 * opened by listening and remote sessions by connecting, each through a new
 * MessageConnectionHandler that calls back into newSession. start and stop switch the queue and
 * factory on and off once per state change.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.proxy.ProxyAutoConfigConnection;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.net.SocketFactory;
import com.renrilin.nio.net.Factory;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageProvider implements IMessageProvider {

  private final static Logger log = Logger.getLogger(MessageProvider.class.getName());

  private final SessionManager sessionManager;

  private final Factory connectionFactory;

  private final MessageQueue messageQueue;

  private boolean started;

  /**
   * Zero by default, which MessageConnectionHandler treats as keeping each connection's own buffer
   * size.
   */
  private int inboundMessageBufferSize;
  private int outboundMessageBufferSize;

  private ISecurityProvider securityProvider;

  private ProxyAutoConfig proxyAutoConfig;

  public MessageProvider() {
    this(new MessageProviderOptions());
  }

  public MessageProvider(MessageProviderOptions options) {
    log.info("MessageProvider(): options=" + options);
    this.connectionFactory = new Factory(options.name);
    this.connectionFactory.setConnectionType(MessageConnection.class);

    this.connectionFactory.setConnectionType(MessageConnection.class);
    this.connectionFactory.getChannelFactory().setSocketReceiveBufferSize(
        options.socketReceiveBufferSize);
    this.connectionFactory.getChannelFactory().setSocketSendBufferSize(options.socketSendBufferSize);

    this.connectionFactory.getChannelFactory().setTrafficClass(options.trafficClass);
    this.connectionFactory.getChannelFactory().setTcpNoDelay(options.tcpNoDelay);

    this.sessionManager = new SessionManager(this, options.watchNetworkInterfaces);
    this.messageQueue = new MessageQueue(options.name, options.numWorkers);

    // Options default to securityEnabled = true, so a plain new MessageProvider() encrypts secure
    // messages.
    if (options.securityEnabled) setSecurityProvider(new DHBlowfishProvider());
  }

  /**
   * Simple helper to log out socket settings.
   */
  public void logSocketDefaults() {
    try {
      // A throwaway socket from the channel factory shows the applied options; it is closed right
      // after logging.
      Socket socket = this.connectionFactory.getChannelFactory().socket();
      log.info("MessageProvider(): Default Socket settings:"
          + SocketFactory.getSocketDetail(socket));
      socket.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the provider used to encrypt and decrypt secure messages.
   */
  public void setSecurityProvider(ISecurityProvider sp) {
    this.securityProvider = sp;
  }

  public ISecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Remote sessions opened without a bind location then connect through the proxies that the PAC
   * file names for them, else directly.
   */
  public void setProxyAutoConfig(ProxyAutoConfig pac) {
    this.proxyAutoConfig = pac;
  }

  public int getInboundMessageBufferSize() {
    return this.inboundMessageBufferSize;
  }

  public void setInboundMessageBufferSize(final int inboundMessageBufferSize) {
    this.inboundMessageBufferSize = inboundMessageBufferSize;
  }

  public int getOutboundMessageBufferSize() {
    return this.outboundMessageBufferSize;
  }

  public void setOutboundMessageBufferSize(final int outboundMessageBufferSize) {
    this.outboundMessageBufferSize = outboundMessageBufferSize;
  }

  /**
   * The started flag under the object lock makes repeated start calls do nothing.
   */
  public synchronized void start() {
    if (!this.started) {
      this.messageQueue.start();
      this.connectionFactory.start();
      this.started = true;
    }
  }

  /**
   * Sessions are closed first, then the worker queue, and the factory last.
   */
  public synchronized void stop() {
    if (this.started) {
      this.sessionManager.close();
      this.messageQueue.close();
      this.connectionFactory.stop();
      this.started = false;
    }
  }

  public void openLocalSession(final ISessionListener listener, final ILocation location)
      throws IOException {
    // One handler serves every connection accepted on this location, and none of them receives
    // session data.
    MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, null);
    connectionFactory.listen(handler, location.getAddress(), location.getPort());
  }

  public Object openRemoteSession(final ISessionListener listener, final ILocation location)
      throws IOException {
    return openRemoteSession(listener, location, null);
  }

  public Object openRemoteSession(final ISessionListener listener,
                                  final ILocation location,
                                  final Map<Object, Object> sessionData) throws IOException {
    return openRemoteSession(listener, location, null, sessionData);
  }

  public Object openRemoteSession(final ISessionListener listener,
                                  final ILocation location,
                                  final ILocation bindLocation,
                                  final Map<Object, Object> sessionData) throws IOException {
    MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, sessionData);
    // The PAC path is taken only when no bind address is given; it returns the
    // ProxyAutoConfigConnection instead of a factory key.
    if (proxyAutoConfig != null && bindLocation == null) {
      ProxyAutoConfigConnection c = new ProxyAutoConfigConnection(location, handler,
          connectionFactory, proxyAutoConfig);
      c.connect();
      return c;
    }
    InetSocketAddress remoteAddress = new InetSocketAddress(location.getAddress(), location
        .getPort());
    Object key;
    if (bindLocation != null) {
      InetSocketAddress bindAddress = new InetSocketAddress(bindLocation.getAddress(), bindLocation
          .getPort());
      // The returned key is whatever the factory gives for the new connection; the session itself
      // is created later in connected().
      key = connectionFactory.connect(handler, remoteAddress, bindAddress);
    }
    else {
      key = connectionFactory.connect(handler, remoteAddress);
    }
    return key;
  }

  /**
   * Each session gets its own factory with ClassMessage pre-registered, so type announcements can
   * be decoded on arrival and sent without announcing themselves.
   */
  Session newSession(final IMessageSender sender, ISessionListener listener) {

    Session s = new Session(UniqueId.generateId(), sender, listener);
    IMessageFactory factory = new MessageFactory();

    ClassMessage c = new ClassMessage();
    factory.addType(c.getRemoteId(), ClassMessage.class);

    s.setMessageFactory(factory);
    s.setMessageProvider(this);
    this.sessionManager.addSession(s);
    return s;
  }

  MessageQueue getMessageQueue() {
    return this.messageQueue;
  }

  public void closeSession(final Session session) {
    if (this.sessionManager.removeSession(session)) {
      // The cast holds for sessions made by MessageConnectionHandler, which passes the
      // MessageConnection as the sender.
      MessageConnection c = (MessageConnection) session.getMessageSender();
      connectionFactory.close(c);
    }
    else if (log.isLoggable(Level.FINER)) {
      log.finer("Session NOT found when closing - session=" + session);
    }
  }

  /**
   * Unlike closeSession, this only drops the session from the manager and leaves the connection
   * open.
   */
  public void removeSession(final Session session) {
    this.sessionManager.removeSession(session);
  }

  public void closeLocal(final ILocation location) {
    connectionFactory.cancelListen(location.getAddress(), location.getPort());
  }

  public double getReceiveRate() {
    return connectionFactory.getReadRate();
  }

  public double getAverageReceiveRate() {
    return connectionFactory.getAverageReadRate();
  }

  public double getSendRate() {
    return connectionFactory.getWriteRate();
  }

  public double getAverageSendRate() {
    return connectionFactory.getAverageWriteRate();
  }

  public void setSendRateLimit(long bytesPerSecond) {
    connectionFactory.setWriteRateLimit(bytesPerSecond);
  }

  public long getSendRateLimit() {
    return connectionFactory.getWriteRateLimit();
  }

  public Factory getFactory() {
    return this.connectionFactory;
  }

  @Override
  public String toString() {

    StringBuffer buffer = new StringBuffer();
    buffer.append("MessageProvider[ ");
    buffer.append("started=").append(started);
    buffer.append(", sessions=").append(this.sessionManager.size());
    buffer.append(" ]");
    return buffer.toString();
  }
}
