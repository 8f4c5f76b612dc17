/*
 * toByteArray and fromByteArray drive one walk: writeFields or readFields takes the cached field
 * list from fields, and writeValue or readValue encodes each value by its declared type, recursing
 * into arrays and nested objects. Nested objects are rebuilt from their recorded class name, while
 * the caller supplies the top-level target. No header or version is stored.
 */
package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A compact field-by-field serializer without class descriptors. The non-static, non-transient
 * fields of an object (superclass fields first, each class's fields by name) are written in
 * order: primitives as they are; other values behind a null flag, as Strings (UTF-8), boxed
 * primitives, enums (by name), arrays (length and elements) or nested objects (class name, then
 * their fields). Reading fills the fields of an existing target, so both sides must have the
 * same fields.
 */
public final class TinySerializer {

	/**
	 * Per-class field lists, inherited first; two threads that miss at once build equal lists, so
	 * either put is fine.
	 */
	private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<Class<?>, Field[]>();

	private TinySerializer() {
	}

	public static byte[] toByteArray(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeFields(out, o);
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * The target's class picks the field list, so the bytes must come from an object of that
	 * class; trailing bytes are ignored and short input ends in EOFException.
	 */
	public static void fromByteArray(Object target, byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		readFields(in, target);
	}

	private static Field[] fields(Class<?> c) {
		Field[] fields = FIELDS.get(c);
		if (fields == null) {
			List<Field> list = new ArrayList<Field>();
			// For B extends A, A's sorted fields precede B's sorted fields; Object has none and is
			// skipped.
			if (c.getSuperclass() != null && c.getSuperclass() != Object.class) {
				list.addAll(Arrays.asList(fields(c.getSuperclass())));
			}
			Field[] own = c.getDeclaredFields();
			// getDeclaredFields has no set order, so sorting by name makes writer and reader
			// agree.
			Arrays.sort(own, Comparator.comparing(Field::getName));
			for (Field f : own) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
					f.setAccessible(true);
					list.add(f);
				}
			}
			fields = list.toArray(new Field[list.size()]);
			FIELDS.put(c, fields);
		}
		return fields;
	}

	private static void writeFields(DataOutputStream out, Object o) throws IOException {
		try {
			for (Field f : fields(o.getClass())) {
				// The declared type, not the runtime class, picks the encoding branch.
				writeValue(out, f.getType(), f.get(o));
			}
		} catch (IllegalAccessException e) {
			throw new IOException("Unable to read field of " + o.getClass().getName(), e);
		}
	}

	private static void readFields(DataInputStream in, Object target) throws IOException {
		try {
			for (Field f : fields(target.getClass())) {
				f.set(target, readValue(in, f.getType()));
			}
		} catch (IllegalAccessException e) {
			throw new IOException("Unable to set field of " + target.getClass().getName(), e);
		}
	}

	private static void writeValue(DataOutputStream out, Class<?> type, Object v) throws IOException {
		if (type.isPrimitive()) {
			writePrimitive(out, type, v);
			return;
		}
		// A one-byte null flag precedes every reference value; primitive fields have none.
		out.writeBoolean(v != null);
		if (v == null) {
			return;
		}
		// Boxed values use the primitive encoding after the flag, e.g. Integer 5 becomes 01 00 00
		// 00 05.
		Class<?> primitive = primitiveOf(type);
		if (primitive != null) {
			writePrimitive(out, primitive, v);
		} else if (type == String.class) {
			// An int length plus UTF-8 bytes instead of writeUTF, which is capped at 65535 encoded
			// bytes; "é" is written as length 2 and two bytes.
			byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
		} else if (type.isEnum()) {
			// Constants are matched by name, so reordering them does not change the bytes, but
			// renaming one leaves old bytes unreadable.
			out.writeUTF(((Enum<?>) v).name());
		} else if (type.isArray()) {
			// e.g. an int[] field holding {1, 2} becomes flag, length 2, then 1 and 2: 13 bytes.
			// Elements of a reference type each get their own null flag.
			int len = Array.getLength(v);
			out.writeInt(len);
			for (int i = 0; i < len; i++) {
				writeValue(out, type.getComponentType(), Array.get(v, i));
			}
		} else {
			// The runtime class name is recorded, so a subclass held in a supertype field comes
			// back as the subclass.
			out.writeUTF(v.getClass().getName());
			writeFields(out, v);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object readValue(DataInputStream in, Class<?> type) throws IOException {
		if (type.isPrimitive()) {
			return readPrimitive(in, type);
		}
		if (!in.readBoolean()) {
			return null;
		}
		Class<?> primitive = primitiveOf(type);
		if (primitive != null) {
			return readPrimitive(in, primitive);
		} else if (type == String.class) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) type, in.readUTF());
		} else if (type.isArray()) {
			int len = in.readInt();
			Object array = Array.newInstance(type.getComponentType(), len);
			for (int i = 0; i < len; i++) {
				Array.set(array, i, readValue(in, type.getComponentType()));
			}
			return array;
		}
		String className = in.readUTF();
		try {
			// initialize=false defers static initializers; bootstrap types have a null loader, so
			// TinySerializer's loader is used instead.
			Class<?> c = Class.forName(className, false, type.getClassLoader() != null ? type.getClassLoader() : TinySerializer.class.getClassLoader());
			if (!type.isAssignableFrom(c)) {
				throw new IOException("Class " + className + " does not fit " + type.getName());
			}
			// Needs a no-argument constructor of any visibility; transient fields keep what it
			// sets, the others are overwritten by readFields.
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object o = ctor.newInstance();
			readFields(in, o);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unable to create " + className + ", " + e, e);
		}
	}

	/**
	 * double is the fallback branch; each cast needs the box of exactly that type, e.g. a Long for
	 * long.
	 */
	private static void writePrimitive(DataOutputStream out, Class<?> type, Object v) throws IOException {
		if (type == int.class) {
			out.writeInt((Integer) v);
		} else if (type == long.class) {
			out.writeLong((Long) v);
		} else if (type == boolean.class) {
			out.writeBoolean((Boolean) v);
		} else if (type == short.class) {
			out.writeShort((Short) v);
		} else if (type == byte.class) {
			out.writeByte((java.lang.Byte) v);
		} else if (type == char.class) {
			out.writeChar((Character) v);
		} else if (type == float.class) {
			out.writeFloat((Float) v);
		} else {
			out.writeDouble((Double) v);
		}
	}

	private static Object readPrimitive(DataInputStream in, Class<?> type) throws IOException {
		if (type == int.class) {
			return in.readInt();
		} else if (type == long.class) {
			return in.readLong();
		} else if (type == boolean.class) {
			return in.readBoolean();
		} else if (type == short.class) {
			return in.readShort();
		} else if (type == byte.class) {
			return in.readByte();
		} else if (type == char.class) {
			return in.readChar();
		} else if (type == float.class) {
			return in.readFloat();
		}
		return in.readDouble();
	}

	/**
	 * null for any other class, which sends the value on to the String, enum, array or object
	 * branch.
	 */
	private static Class<?> primitiveOf(Class<?> boxed) {
		if (boxed == Integer.class) {
			return int.class;
		} else if (boxed == Long.class) {
			return long.class;
		} else if (boxed == Boolean.class) {
			return boolean.class;
		} else if (boxed == Short.class) {
			return short.class;
		} else if (boxed == java.lang.Byte.class) {
			return byte.class;
		} else if (boxed == Character.class) {
			return char.class;
		} else if (boxed == Float.class) {
			return float.class;
		} else if (boxed == Double.class) {
			return double.class;
		}
		return null;
	}
}
