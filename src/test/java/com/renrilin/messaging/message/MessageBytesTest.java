/*
 * Turns messages into bytes and back into fresh instances, then compares fields. One case checks
 * that a request keeps its request id along with its own fields. The other checks that token
 * values holding spaces come back whole.
 */
package com.renrilin.messaging.message;

import static org.junit.Assert.assertEquals;

import java.util.StringTokenizer;

import org.junit.Test;

/**
 * Messages come back from their bytes with their fields: the request id of a request, and token
 * values that hold spaces.
 */
public class MessageBytesTest {

	/**
	 * Declares no byte handling of its own, so the round trip of path and depth rests on
	 * RequestMessage.
	 */
	public static class Query extends RequestMessage {
		private static final long serialVersionUID = 1L;
		String path;
		int depth;
	}

	public static class Status extends TokenMessage {
		private static final long serialVersionUID = 1L;
		String user;
		String home;

		public Status() {
		}

		public Status(String user, String home) {
			super(new Object[] { user, home });
		}

		/**
		 * The decoded tokens are read in the order the constructor's array gave them, first user
		 * and then home.
		 */
		@Override
		public void fromBytes(byte[] bytes) {
			super.fromBytes(bytes);
			StringTokenizer tokens = getTokenizer();
			user = tokens.nextToken();
			home = tokens.nextToken();
		}
	}

	@Test
	public void requestKeepsIdAndFields() {
		Query q = new Query();
		q.path = "/a b";
		q.depth = 3;
		Query copy = new Query();
		copy.fromBytes(q.toBytes());
		assertEquals(q.getRequestId(), copy.getRequestId());
		assertEquals("/a b", copy.path);
		assertEquals(3, copy.depth);
	}

	@Test
	public void tokenValuesWithSpacesSurvive() {
		Status copy = new Status();
		copy.fromBytes(new Status("jo doe", "/home/jo doe").toBytes());
		assertEquals("jo doe", copy.user);
		assertEquals("/home/jo doe", copy.home);
	}
}
