package com.renrilin.nio.net;

import com.renrilin.net.IOCounter;
import com.renrilin.nio.ChannelFactory;
import com.renrilin.nio.SelectorEngine;
import com.renrilin.nio.SelectorListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes and runs non-blocking socket connections on one selector thread: listens and accepts,
 * connects, reads (IConnection.read) and writes (IConnection.getDataBufferList) when the channels
 * are ready. The handler of each connection is told when it is connected, ready and disconnected;
 * a connection that fails keeps the exception in its context. Writing may be limited to a number
 * of bytes per second over all connections.
 */
public class Factory implements SelectorListener {
	private static final Logger log = Logger.getLogger(Factory.class.getName());

	/** Connection state of a connection accepted by a listener. */
	public static final byte STATE_ACCEPTED = 1;
	/** Connection state of a connection opened to a remote address. */
	public static final byte STATE_CONNECTED = 2;

	private final String name;
	private final ChannelFactory channelFactory = new ChannelFactory();
	private final SelectorEngine engine;
	private final IOCounter ioCounter = new IOCounter();
	private Class<? extends IConnection> connectionType;

	private final Map<String, Context> listeners = new HashMap<String, Context>();
	private final Set<Context> contexts = new HashSet<Context>();

	/** Bytes per second over all connections; 0 is no limit. */
	private volatile long writeRateLimit;
	/** Bytes that may still be written now under the limit. */
	private long writeAllowance;
	private long lastAllowanceTime = System.currentTimeMillis();
	private ScheduledExecutorService timer;

	public Factory(String name) {
		this.name = name;
		this.engine = new SelectorEngine(this, name);
	}

	public void setConnectionType(Class<? extends IConnection> connectionType) {
		this.connectionType = connectionType;
	}

	public ChannelFactory getChannelFactory() {
		return channelFactory;
	}

	public void start() {
		engine.start();
	}

	/**
	 * Stops the selector and closes every listener and connection.
	 */
	public void stop() {
		engine.stop();
		List<Context> all;
		synchronized (this) {
			all = new ArrayList<Context>(listeners.values());
			listeners.clear();
			all.addAll(contexts);
			if (timer != null) {
				timer.shutdownNow();
				timer = null;
			}
		}
		for (Context ctx : all) {
			closeContext(ctx, true);
		}
	}

	public void listen(IConnectionHandler handler, String address, int port) throws IOException {
		ServerSocketChannel ssc = channelFactory.serverSocketChannel();
		try {
			ssc.socket().bind(new InetSocketAddress(address, port));
			Context ctx = newContext();
			ctx.setHandler(handler);
			ctx.setServerChannel(ssc);
			ctx.setSelectionKey(engine.registerChannel(ssc, SelectionKey.OP_ACCEPT, ctx));
			synchronized (this) {
				listeners.put(address + ":" + port, ctx);
			}
			log.info(name + ": listening on " + address + ":" + port);
		} catch (IOException e) {
			ssc.close();
			throw e;
		}
	}

	public void cancelListen(String address, int port) {
		Context ctx;
		synchronized (this) {
			ctx = listeners.remove(address + ":" + port);
		}
		if (ctx != null) {
			ctx.reset();
			log.info(name + ": stopped listening on " + address + ":" + port);
		}
	}

	public IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress) throws IOException {
		return connect(handler, remoteAddress, null);
	}

	public IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress, InetSocketAddress bindAddress)
			throws IOException {
		return connect(handler, remoteAddress, bindAddress, connectionType);
	}

	/**
	 * Starts connecting; the handler hears connected and ready once the connection is made, or
	 * disconnected (with the context's failure exception) when it fails.
	 */
	public IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress, InetSocketAddress bindAddress,
			Class<? extends IConnection> type) throws IOException {
		IConnection connection = newConnection(type);
		SocketChannel channel = channelFactory.socketChannel();
		Context ctx = newContext(connection);
		ctx.setHandler(handler);
		ctx.setChannel(channel);
		connection.setContext(ctx);
		synchronized (this) {
			contexts.add(ctx);
		}
		try {
			if (bindAddress != null) {
				channel.socket().bind(bindAddress);
			}
			boolean connected = channel.connect(remoteAddress);
			// registered with no interest, so the selector cannot act on the channel before the
			// context has its key
			com.renrilin.nio.ISelectionKeyProxy key = engine.registerChannel(channel, 0, ctx);
			ctx.setSelectionKey(key);
			if (connected) {
				opened(ctx, STATE_CONNECTED);
			} else {
				engine.addInterestOp(key.getKey(), SelectionKey.OP_CONNECT);
			}
		} catch (IOException e) {
			ctx.setFailureException(e);
			closeContext(ctx, false);
			throw e;
		}
		return connection;
	}

	/**
	 * Drops a connection attempt without telling its handler.
	 */
	public void cancelConnect(IConnection connection) {
		Context ctx = connection.getContext();
		if (ctx != null) {
			closeContext(ctx, false);
		}
	}

	/**
	 * Closes the connection; its handler hears disconnected.
	 */
	public void close(IConnection connection) {
		Context ctx = connection.getContext();
		if (ctx != null) {
			closeContext(ctx, true);
		}
	}

	public double getReadRate() {
		return ioCounter.getReadCounter().getRate();
	}

	public double getAverageReadRate() {
		return ioCounter.getReadCounter().getAverageRate();
	}

	public double getWriteRate() {
		return ioCounter.getWriteCounter().getRate();
	}

	public double getAverageWriteRate() {
		return ioCounter.getWriteCounter().getAverageRate();
	}

	public void setWriteRateLimit(long bytesPerSecond) {
		this.writeRateLimit = Math.max(0, bytesPerSecond);
	}

	public long getWriteRateLimit() {
		return writeRateLimit;
	}

	@SuppressWarnings("rawtypes")
	public void processKeys(Set keys) {
		for (Iterator it = keys.iterator(); it.hasNext();) {
			SelectionKey key = (SelectionKey) it.next();
			Context ctx = (Context) key.attachment();
			try {
				if (!key.isValid()) {
					continue;
				}
				if (key.isAcceptable()) {
					try {
						accept(ctx);
					} catch (IOException e) {
						log.log(Level.WARNING, name + ": accept failed, " + e + ", " + ctx, e);
					}
					continue;
				}
				if (key.isConnectable()) {
					finishConnect(ctx);
				}
				if (key.isValid() && key.isReadable()) {
					read(ctx);
				}
				if (key.isValid() && key.isWritable()) {
					write(ctx);
				}
			} catch (Exception e) {
				if (log.isLoggable(Level.FINE)) {
					log.log(Level.FINE, name + ": connection failed, " + e + ", " + ctx, e);
				}
				// only a connection that never opened failed; an open one that ends was disconnected
				if (ctx.getConnection() == null || ctx.getConnection().getState() == 0) {
					ctx.setFailureException(e instanceof IOException ? (IOException) e : new IOException(e.toString(), e));
				}
				closeContext(ctx, true);
			}
		}
	}

	private void accept(Context listener) throws IOException {
		SocketChannel channel = listener.getServerChannel().accept();
		if (channel == null) {
			return;
		}
		IConnection connection;
		Context ctx;
		try {
			channelFactory.init(channel);
			channelFactory.init(channel.socket());
			connection = newConnection(connectionType);
			ctx = newContext(connection);
		} catch (IOException | RuntimeException e) {
			channel.close();
			throw e;
		}
		ctx.setHandler(listener.getHandler());
		ctx.setChannel(channel);
		connection.setContext(ctx);
		synchronized (this) {
			contexts.add(ctx);
		}
		ctx.setSelectionKey(engine.registerChannel(channel, 0, ctx));
		opened(ctx, STATE_ACCEPTED);
	}

	private void finishConnect(Context ctx) throws IOException {
		ctx.getConnection().connect();
		if (ctx.getChannel().isConnected()) {
			ctx.removeConnectInterest();
			opened(ctx, STATE_CONNECTED);
		}
	}

	private void opened(Context ctx, byte state) {
		ctx.getConnection().setState(state);
		ctx.open();
	}

	private void read(Context ctx) throws IOException {
		IConnection connection = ctx.getConnection();
		int n = connection.read();
		if (n > 0) {
			ioCounter.addRead(n);
			ctx.getIoCounter().addRead(n);
			connection.setLastReadTime(System.currentTimeMillis());
		}
	}

	private void write(Context ctx) throws IOException {
		if (!mayWrite(ctx)) {
			return;
		}
		IConnection connection = ctx.getConnection();
		com.renrilin.nio.DataBufferList list = connection.getDataBufferList();
		if (list == null) {
			return;
		}
		long n = list.write(ctx.getChannel());
		if (n > 0) {
			ioCounter.addWrite(n);
			ctx.getIoCounter().addWrite(n);
			connection.setLastWriteTime(System.currentTimeMillis());
			synchronized (this) {
				if (writeRateLimit > 0) {
					writeAllowance -= n;
				}
			}
		}
	}

	/**
	 * Under a write limit, the allowance grows by the limit each second (at most one second's
	 * worth). With none left, write interest is taken away and given back when enough time has
	 * passed.
	 */
	private synchronized boolean mayWrite(final Context ctx) {
		long limit = writeRateLimit;
		if (limit <= 0) {
			return true;
		}
		long now = System.currentTimeMillis();
		writeAllowance = Math.min(limit, writeAllowance + (now - lastAllowanceTime) * limit / 1000);
		lastAllowanceTime = now;
		if (writeAllowance > 0) {
			return true;
		}
		ctx.removeWriteInterest();
		if (timer == null) {
			timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "NioWriteLimit-" + name);
				t.setDaemon(true);
				return t;
			});
		}
		long waitMillis = Math.max(10, (-writeAllowance + 1) * 1000 / limit);
		timer.schedule(ctx::addWriteInterest, waitMillis, TimeUnit.MILLISECONDS);
		return false;
	}

	private void closeContext(Context ctx, boolean notify) {
		boolean known;
		synchronized (this) {
			known = contexts.remove(ctx);
		}
		ctx.reset();
		if (notify && known) {
			ctx.close();
		}
	}

	private Context newContext() throws IOException {
		try {
			return Context.instance();
		} catch (InstantiationException e) {
			throw new IOException(e.toString(), e);
		}
	}

	private Context newContext(IConnection connection) throws IOException {
		try {
			return Context.instance(connection);
		} catch (InstantiationException e) {
			throw new IOException(e.toString(), e);
		}
	}

	private IConnection newConnection(Class<? extends IConnection> type) throws IOException {
		if (type == null) {
			throw new IOException("No connection type set for factory " + name);
		}
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unable to create connection " + type.getName() + ", " + e, e);
		}
	}

	@Override
	public String toString() {
		synchronized (this) {
			return "Factory[" + name + ", #listeners=" + listeners.size() + ", #connections=" + contexts.size() + ", writeRateLimit="
					+ writeRateLimit + "]";
		}
	}
}
