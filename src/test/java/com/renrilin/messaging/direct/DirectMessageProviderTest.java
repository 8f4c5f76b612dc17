/*
 * Joins two ends through one DirectMessageProvider, sends a Count each way, and closes one end to
 * check that both end. Each End registers itself as the Count receiver when its session is created
 * and queues what it gets. The test thread waits on the End queues and latches, with a five-second
 * limit on each wait.
 */
package com.renrilin.messaging.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.LongMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The direct provider joins two in-process sessions: what one sends the other receives, and
 * closing one end ends both.
 */
public class DirectMessageProviderTest {

	public static class Count extends LongMessage {
		private static final long serialVersionUID = 1L;

		public Count() {
		}

		public Count(long value) {
			super(value);
		}
	}

	/**
	 * Keeps the session it was handed so the test can send and close through it, and queues each
	 * received message for the test thread to poll.
	 */
	static class End implements ISessionListener, IMessageReceiver {
		final BlockingQueue<IMessage> received = new LinkedBlockingQueue<IMessage>();
		final CountDownLatch ended = new CountDownLatch(1);
		volatile Session session;

		public void sessionCreated(Session s) {
			session = s;
			// Registered for Count only, so every message in received can be cast to Count.
			s.setMessageReceiver(this, Count.class);
		}

		public void sessionReady(Session s) {
		}

		public void sessionEnded(Session s) {
			ended.countDown();
		}

		public void receiveMessage(IMessage message) {
			received.add(message);
		}
	}

	@Test
	public void sessionsExchangeAndCloseTogether() throws Exception {
		DirectMessageProvider provider = new DirectMessageProvider();
		End local = new End();
		End remote = new End();
		provider.openLocalSession(local);
		provider.openRemoteSession(remote);

		remote.session.sendMessage(new Count(1));
		local.session.sendMessage(new Count(2));
		// Each end gets the other's value: remote sent 1, so local receives 1. A timed-out poll
		// returns null, and the cast and getValue then fail the test with a NullPointerException.
		assertEquals(1L, ((Count) local.received.poll(5, TimeUnit.SECONDS)).getValue());
		assertEquals(2L, ((Count) remote.received.poll(5, TimeUnit.SECONDS)).getValue());

		// Only the remote end is closed, yet both latches must count down and the local session
		// must report closed.
		remote.session.close();
		assertTrue(local.ended.await(5, TimeUnit.SECONDS));
		assertTrue(remote.ended.await(5, TimeUnit.SECONDS));
		assertTrue(local.session.isClosed());
	}
}
