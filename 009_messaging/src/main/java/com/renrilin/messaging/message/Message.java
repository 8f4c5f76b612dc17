package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.messaging.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the messages. By default a message travels as its own Java serialization: toBytes writes
 * the object, and fromBytes reads a copy and hands it to fromObject, which copies the fields over.
 * Subclasses override fromObject to copy their own fields, or toBytes/fromBytes for a compact form.
 */
public abstract class Message implements IMessage, Serializable {
	private static final long serialVersionUID = -5510813346633547227L;

	private transient Session session;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * The serialVersionUID of the message class, unless the class names its own id.
	 */
	public long getRemoteId() {
		return ObjectStreamClass.lookup(getClass()).getSerialVersionUID();
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to serialize " + this + ", " + e, e);
		}
	}

	public void fromBytes(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass(desc);
					Class<?> t = c;
					while (t.isArray()) {
						t = t.getComponentType();
					}
					String name = t.getName();
					if (!t.isPrimitive() && !name.startsWith("java.") && !name.startsWith("com.renrilin.")
							&& !name.startsWith("com.ixlatra.")) {
						throw new InvalidClassException(name, "class not allowed in a message");
					}
					return c;
				}
			};
			Message copy = (Message) in.readObject();
			in.close();
			copyHeader(copy);
			fromObject(copy);
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to read " + getClass().getName() + ", " + e, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unable to read " + getClass().getName() + ", " + e, e);
		}
	}

	/**
	 * Copies the fields a base class keeps for itself (e.g. the request id) from a read copy. Called
	 * before fromObject, so subclass overrides of fromObject need not copy them.
	 */
	protected void copyHeader(Message copy) {
	}

	/**
	 * Copies every non-static, non-transient field of the given message of the same class into this
	 * one.
	 */
	public void fromObject(Object obj) {
		for (Class<?> c = getClass(); c != Message.class && c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
					continue;
				}
				try {
					f.setAccessible(true);
					f.set(this, f.get(obj));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Unable to copy field " + f + ", " + e, e);
				}
			}
		}
	}

	/**
	 * A size estimate: a fixed overhead plus the estimate of each field.
	 */
	public int length() {
		int size = 16;
		for (Class<?> c = getClass(); c != Message.class && c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
					continue;
				}
				try {
					f.setAccessible(true);
					size += MessageSizeEstimator.sizeOf(f.get(this));
				} catch (Exception e) {
					size += MessageSizeEstimator.DEFAULT_SIZE;
				}
			}
		}
		return size;
	}

	public String toString() {
		return getClass().getSimpleName();
	}
}
