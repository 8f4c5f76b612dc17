/*
 * Peer message whose payload is a list of arbitrary objects, serialized and compressed as one unit
 * by CompressUtility. The constructors and add methods fill the list before toBytes. fromBytes
 * appends the decoded elements to whatever the list already holds, so decoding into a fresh
 * instance yields exactly the sent objects.
 */
package com.renrilin.peer.message;

import com.renrilin.io.CompressUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ObjectPeerMessage extends PeerMessage {
	private final List objects = new ArrayList();

	public ObjectPeerMessage() {
	}

	public ObjectPeerMessage(Object o) {
		addObject(o);
	}

	public ObjectPeerMessage(Collection c) {
		addObjects(c);
	}

	public ObjectPeerMessage(Object[] array) {
		addObjects(array);
	}

	/**
	 * Returns the live list, so changes by the caller alter what toBytes sends.
	 */
	public List getObjects() {
		return objects;
	}

	public void addObject(Object o) {
		objects.add(o);
	}

	public void addObjects(Collection c) {
		objects.addAll(c);
	}

	public void addObjects(Object[] array) {
		for (Object o : array)
			objects.add(o);
	}

	public byte[] toBytes() {
		try {
			return CompressUtility.compressObject(objects);
		} catch (Exception e) {
			// Any compression failure is rethrown unchecked, with the list's contents in the
			// message.
			throw new RuntimeException("Exception compressing payload object - object=" + objects, e);
		}
	}

	public void fromBytes(byte[] bytes) {
		try {
			// The decoded object must be a List; anything else fails the cast and is wrapped in a
			// RuntimeException below.
			List list = (List) CompressUtility.uncompressObject(bytes);

			objects.addAll(list);

		} catch (Exception e) {
			throw new RuntimeException("Exception uncompressing payload object!", e);
		}
	}
}
