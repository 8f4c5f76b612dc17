/*
 * Connects connection lifecycle events from the network layer to messaging sessions and their
 * listener. On connect, init gives the connection the provider's queue and a new registered
 * session with the copied session data and socket addresses, and applies any provider buffer
 * sizes; then the security provider and the listener are told. Ready goes to the security provider
 * if one is set, otherwise straight to the listener. On disconnect, the handler records any
 * failure on the session, reports its end and removes it from the provider.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;

class MessageConnectionHandler implements IConnectionHandler {

  private final MessageProvider provider;

  private final ISessionListener client;

  /**
   * Entries copied into every session this handler creates; it may be null.
   */
  private final Map<Object, Object> sessionData;


  MessageConnectionHandler(final ISessionListener client, final MessageProvider provider) {
    this(client, provider, null);
  }

  MessageConnectionHandler(final ISessionListener client,
                           final MessageProvider provider,
                           final Map<Object, Object> sessionData) {
    this.client = client;
    this.provider = provider;
    this.sessionData = sessionData;
  }

  private final void init(final MessageConnection mc) {
    mc.setMessageQueue(this.provider.getMessageQueue());

    // ////////////////////////////////////
    // create a new session
    Session s = this.provider.newSession(mc, this.client);

    // copy over the sessionData
    if (this.sessionData != null && this.sessionData.size() > 0) {
      // putAll copies the entries, so later changes to this map do not reach sessions that already
      // exist.
      s.putAll(this.sessionData);
    }

    s.setLocal(mc.getState() == 1);
    Context ctxt = mc.getContext();
    SocketChannel channel = ctxt.getChannel();
    if (channel != null) {
      final Socket socket = channel.socket();
      Location local = new Location(socket.getLocalAddress().getHostAddress(), socket
          .getLocalPort());
      s.setLocalLocation(local);

      if (socket.getInetAddress() != null) {
        Location remote = new Location(socket.getInetAddress().getHostAddress(), socket.getPort());
        s.setRemoteLocation(remote);
      }
    }
    // setSession reads the security provider through the session's message provider, which
    // newSession has already set.
    mc.setSession(s);

    // If the inbound/outbound message buffer size is set in the message provider,
    // set the buffer sizes in mc.

    final int inboundMessageBufferSize = this.provider.getInboundMessageBufferSize();
    // Zero or a negative value leaves the connection's own default (65536 for inbound) in place.
    if (inboundMessageBufferSize > 0) {
      mc.setInboundMessageBufferSize(inboundMessageBufferSize);
    }

    final int outboundMessageBufferSize = this.provider.getOutboundMessageBufferSize();
    if (outboundMessageBufferSize > 0) {
      mc.setOutboundMessageBufferSize(outboundMessageBufferSize);
    }

  }

  public void connected(IConnection connection) {
    if (connection instanceof MessageConnection) {
      MessageConnection mc = (MessageConnection) connection;
      init(mc);
      Session s = mc.getSession();
      ISecurityProvider sp = this.provider.getSecurityProvider();
      if (sp != null) {
        sp.secureSessionCreated(s);
      }
      this.client.sessionCreated(s);
    }
    else {
      throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
    }
  }

  public void ready(IConnection connection) {
    if (connection instanceof MessageConnection) {
      MessageConnection mc = (MessageConnection) connection;
      Session s = mc.getSession();

      ISecurityProvider sp = this.provider.getSecurityProvider();
      if (sp != null) {
        sp.secureSessionStarted(s);
      }
      else {
        this.client.sessionReady(s);
      }
    }
    else {
      throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
    }
  }

  public void disconnected(IConnection connection) {
    if (connection instanceof MessageConnection) {
      MessageConnection mc = (MessageConnection) connection;
      Session s = mc.getSession();

      if (s == null) {
        // no session was set up yet, so create one to report the end
        init(mc);
        s = mc.getSession();
      }

      // Stored on the session before sessionEnded, so the listener can tell a failed start from a
      // normal end.
      Exception startException = connection.getContext().getFailureException();
      s.setStartException(startException);

      this.client.sessionEnded(s);
      this.provider.removeSession(s);
    }
    else {
      throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
    }
  }
}
