/*
 * Round-trips objects through standard Java serialization in memory; every object reached must be
 * Serializable or writeObject throws.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays.
 */
public final class Serializer {

	private Serializer() {
	}

	public static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray so its buffered block data reaches bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		// Any class named in the bytes is resolved and instantiated during readObject.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}

	/**
	 * A deep copy made by serializing and reading back.
	 */
	public static Object copy(Object o) throws IOException, ClassNotFoundException {
		return unserialize(serialize(o));
	}
}
