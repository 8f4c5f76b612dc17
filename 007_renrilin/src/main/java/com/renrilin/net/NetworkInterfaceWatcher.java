/*
 * Background worker built on AWorker: each doWork call runs performCheck, which compares the
 * current interface addresses with the previous poll and tells every handler what was added and
 * removed, then waits DELAY ms. The addresses set carries state between polls and is cleared by
 * stop, so each start begins with a baseline poll that reports nothing. Handlers sit in a
 * copy-on-write list, so notification can walk it while other threads add or remove handlers.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Format42;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls all interface addresses, sleeping 10 s after each check. It reports every address seen at
 * the previous poll but missing now, and (through changedAddresses) the addresses that are new
 * since then. A handler overrides addressRemoved or changedAddresses. The shared instance
 * (getInstance) runs while it has handlers.
 */
public class NetworkInterfaceWatcher extends AWorker {

	private static final Logger log = Logger.getLogger(NetworkInterfaceWatcher.class.getName());

	/**
	 * 10 000 ms between polls after a successful check.
	 */
	private static final long DELAY = 10000L;

	/**
	 * Lazily created shared watcher, guarded by the class lock in getInstance.
	 */
	private static NetworkInterfaceWatcher instance;

	private final List<INetworkInterfaceHandler> handlers = new CopyOnWriteArrayList<INetworkInterfaceHandler>();
	/**
	 * Addresses from the last poll; empty means no poll has completed since construction or stop.
	 */
	private final Set<InetAddress> addresses;
	
	/**
	 * Each default method forwards to the other, so a handler must override at least one or the
	 * first notification recurses until StackOverflowError. The default changedAddresses passes on
	 * only the removed addresses.
	 */
	public interface INetworkInterfaceHandler {
		default void addressRemoved(InetAddress address) {
			changedAddresses(Collections.<InetAddress> emptyList(), Collections.singletonList(address));
		}

		default void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
			for (InetAddress address : removed) {
				addressRemoved(address);
			}
		}
	}

	/**
	 * Registers the handler but does not start the worker; the caller calls start, as main does.
	 */
	public NetworkInterfaceWatcher(INetworkInterfaceHandler handler) {
		this();
		this.handlers.add(handler);
	}

	private NetworkInterfaceWatcher() {
		super("NIWatcher");
		this.addresses = new HashSet<InetAddress>();
	}

	public static synchronized NetworkInterfaceWatcher getInstance() {
		if (instance == null) {
			instance = new NetworkInterfaceWatcher();
		}
		return instance;
	}

	/**
	 * Synchronized with removeHandler, so starting on the first handler and stopping on the last
	 * cannot interleave.
	 */
	public synchronized void addHandler(INetworkInterfaceHandler handler) {
		handlers.add(handler);
		if (!isRunning()) {
			start();
		}
	}

	public synchronized void removeHandler(INetworkInterfaceHandler handler) {
		handlers.remove(handler);
		if (handlers.isEmpty()) {
			stop();
		}
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
		// Clearing makes the next poll after a restart a fresh baseline instead of a diff against
		// stale addresses.
		addresses.clear();
	}

	/**
	 * Example: last poll {A,B}, now {B,C}: added becomes {C}, existing is trimmed to {A}, and
	 * handlers get changedAddresses({C}, {A}).
	 */
	private final void performCheck() throws SocketException {
		Set<InetAddress> existing = new HashSet<InetAddress>(addresses);
		populateAddresses();
		Set<InetAddress> added = new HashSet<InetAddress>(addresses);
		added.removeAll(existing);
		// An empty previous set also covers a poll that found no addresses, so addresses appearing
		// right after that are not reported as added.
		if (existing.isEmpty()) {
			added.clear(); // first poll: nothing to compare with
		}
		Iterator<InetAddress> iterator = existing.iterator();
		while (iterator.hasNext()) {
			InetAddress addr = iterator.next();
			if (addresses.contains(addr)) {
				iterator.remove();
			}
		}
		// Handlers are called only when something changed in either direction.
		if (existing.size() > 0 || added.size() > 0) {
			for (InetAddress addr : existing) {
				log.info("NI:: Address removed: " + addr);
			}
			for (INetworkInterfaceHandler handler : handlers) {
				handler.changedAddresses(added, existing);
			}
		}
	}

	private void populateAddresses() throws SocketException {
		// Refilled from scratch on each poll, so a SocketException partway through leaves only the
		// addresses read so far.
		addresses.clear();
		for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces
			.hasMoreElements();) {
			final NetworkInterface networkInterface = interfaces.nextElement();
			for (Enumeration<InetAddress> ie = networkInterface.getInetAddresses(); ie.hasMoreElements();) {
				final InetAddress addr = ie.nextElement();
				addresses.add(addr);
			}
		}
		if (log.isLoggable(Level.FINER)) {
			log.finer("Done populating inet addresses: " + addresses);
		}
	}

	@Override
	protected void doWork() throws Throwable {
		performCheck();
		long delay = DELAY;
		delay(delay);
	}

	@Override
	protected boolean handleException(Throwable e) {
		Level lvl = Level.WARNING;
		if (e instanceof SocketException) {
			lvl = Level.INFO;
		}
		DebugException d = new DebugException("Exception in NetworkInterfaceWatcher! " + e, e);
		log.log(lvl, d.getMessage(), d);
		if (e instanceof Error) {
			return false;
		}
		delay(5 * 60 * 1000);
		return true;
	}

	private void delay(long ms) {
		// Waits on this object's monitor, which releases the lock while waiting. An interrupt ends
		// the wait early and Thread.interrupted() clears the flag, so it is not passed on.
		synchronized (this) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
		}
	}

	/**
	 * Tests
	 */
	public static void main(String[] args) {
		try {
			Format42.start(Level.FINE);
			// The handler overrides only addressRemoved; the default changedAddresses feeds it
			// each removed address.
			NetworkInterfaceWatcher watcher = new NetworkInterfaceWatcher(new INetworkInterfaceHandler() {
				@Override
				public void addressRemoved(InetAddress address) {
					log.info("Handled removed address=" + address);
				}
			});
			watcher.start();
			waitForInput();
			log.info("Restarting watcher!");
			// Stop then start: the cleared address set makes the restarted run begin with a fresh
			// baseline poll.
			watcher.stop();
			watcher.start();
			waitForInput();
			log.info("Stopping watcher");
			watcher.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void waitForInput() throws IOException {
		// Blocks until one line or end of input arrives on standard input.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
